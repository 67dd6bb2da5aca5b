package com.obtarix.feedback

import android.media.AudioAttributes
import android.media.SoundPool
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.obtarix.R

/** 反馈音效原生模块：SoundPool 播放 raw 资源（USAGE_NOTIFICATION_EVENT）。失败一律静默。 */
class FeedbackSoundModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName() = "FeedbackSound"

  private val pool: SoundPool by lazy {
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    // At most two sounds can overlap.
    SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build()
  }

  /**
   * These track name to id, loaded ids, id to name, and names requested before their load
   * finished.
   */
  private val ids = LinkedHashMap<String, Int>()
  private val ready = LinkedHashSet<Int>()
  private val nameOf = LinkedHashMap<Int, String>()
  private val pending = LinkedHashSet<String>()

  init {
    // 加载完成后置 ready；若该音效在加载期间已被请求，补播一次。
    pool.setOnLoadCompleteListener { _, id, status ->
      // Runs on the main thread while play runs on the module thread: both hold pending's lock, so
      // a request is either seen here or finds its id ready.
      if (status == 0) synchronized(pending) {
        // Status 0 means success. A failed load never enters ready, so its requests stay pending.
        ready.add(id)
        nameOf[id]?.let { name ->
          if (pending.remove(name)) {
            // The deferred sound plays once, and later requests play directly.
            try { pool.play(id, 1f, 1f, 1, 0, 1f) } catch (_: Throwable) {}
          }
        }
      }
    }
    // 初始化时预加载全部音效。
    for (n in listOf("expense", "income", "event", "asset", "relay", "error")) idOf(n)
  }

  private fun idOf(name: String): Int {
    // Each name loads only once, and later calls reuse the stored id.
    ids[name]?.let { return it }
    // An unknown name returns 0, which play treats as nothing to play.
    val res = when (name) {
      "expense" -> R.raw.feedback_expense
      "income" -> R.raw.feedback_income
      "asset" -> R.raw.feedback_asset
      "error" -> R.raw.feedback_error
      "event" -> R.raw.feedback_event
      "relay" -> R.raw.feedback_relay
      else -> return 0
    }
    val id = pool.load(ctx, res, 1)
    ids[name] = id
    nameOf[id] = name
    return id
  }

  @ReactMethod
  fun play(name: String) {
    try {
      val id = idOf(name)
      if (id == 0) return
      synchronized(pending) {
        if (id !in ready) {
          // 尚未加载完：记为待播，加载完成时补播。
          pending.add(name)
          return
        }
      }
      pool.play(id, 1f, 1f, 1, 0, 1f)
    } catch (_: Throwable) {
      // 音效出错一律忽略。
    }
  }

  /** The host drops this module on a reload: its SoundPool goes with it. */
  override fun invalidate() {
    pool.release()
    super.invalidate()
  }
}
