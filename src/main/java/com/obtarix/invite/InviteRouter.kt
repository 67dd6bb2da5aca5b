package com.obtarix.invite

/** 把邀请链接带入的邀请码暂存（冷启动用），并提供运行态实时回调。 */
object InviteRouter {
  @Volatile private var pendingCode: String? = null
  @Volatile private var listener: ((String) -> Unit)? = null   // InviteModule 在 initialize() 注册，在 invalidate() 置空

  fun setListener(l: ((String) -> Unit)?) { listener = l }

  fun put(code: String?) {
    // Null and blank codes are ignored.
    if (code.isNullOrBlank()) return
    pendingCode = code
    try { listener?.invoke(code) } catch (_: Exception) {}
  }

  /** 取一并清空：冷启动时 JS 就绪后拉取，防丢。 */
  fun take(): String? { val x = pendingCode; pendingCode = null; return x }
}
