package com.obtarix.shortcut

/**
 * 长按图标的 quick-action（res/xml/shortcuts.xml）：把启动 action 换成 add / records / reports 暂存，
 * 并提供运行态实时回调。普通启动的 MAIN 等其它 action 一律忽略。
 */
object ShortcutRouter {
  private val KEYS = mapOf(
    "com.obtarix.shortcut.ADD" to "add",
    "com.obtarix.shortcut.RECORDS" to "records",
    "com.obtarix.shortcut.REPORTS" to "reports",
  )

  @Volatile private var pendingKey: String? = null
  @Volatile private var listener: ((String) -> Unit)? = null   // ShortcutModule 在 initialize() 注册，在 invalidate() 置空

  fun setListener(l: ((String) -> Unit)?) { listener = l }

  fun put(action: String?) {
    val key = KEYS[action] ?: return
    pendingKey = key
    try { listener?.invoke(key) } catch (_: Exception) {}
  }

  /** 取一并清空：冷启动时 JS 就绪后拉取，防丢。 */
  fun take(): String? { val x = pendingKey; pendingKey = null; return x }
}
