package com.obtarix.notify

/** 把 App 未运行时通知点击带入的 reminderId 暂存（冷启动用），并提供运行态实时回调。 */
object NotifyRouter {
    @Volatile private var pendingReminderId: Int? = null
    @Volatile private var listener: ((Int) -> Unit)? = null   // LocalNotifyModule 在 initialize() 注册，在 invalidate() 置空

    fun setListener(l: ((Int) -> Unit)?) { listener = l }

    fun put(id: Int?) {
        // Null and non-positive ids are ignored, which lets 0 mean none.
        id ?: return; if (id <= 0) return
        // Kept even after the listener fires, so a later take() can return this id again.
        pendingReminderId = id
        try { listener?.invoke(id) } catch (_: Exception) {}
    }

    /** 取一并清空：冷启动时 JS 就绪后拉取，防丢。 */
    fun take(): Int? { val x = pendingReminderId; pendingReminderId = null; return x }
}
