/*
 * Shows a reminder as a full-screen incoming-call screen that can appear over the lock screen and
 * turn the display on. onCreate and onNewIntent both load the reminder id, title, body and due
 * time from the intent into fields. Each then rebuilds the whole view with buildUi, vibrates, and
 * cancels the matching notification through IncomingCallController.notifyIdOf. buildUi reads those
 * fields and starts the ticker, whose refresh runnable rewrites the countdown in metaView every 15
 * seconds until onDestroy removes it. The first button only closes the screen; the second passes
 * the id to NotifyRouter and opens MainActivity.
 */
package com.obtarix.call

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.obtarix.MainActivity
import com.obtarix.notify.NotifyRouter

/**
 * 全屏"来电"界面（锁屏之上）。
 */
class IncomingCallActivity : Activity() {

  /**
   * Zero is the value for a missing extra; goHandle only hands on ids above zero.
   */
  private var id: Int = 0
  private var title: String = ""
  private var body: String = ""
  private var dueAt: Long = 0L
  private var metaView: TextView? = null
  private val ticker = Handler(Looper.getMainLooper())
  /**
   * Each run reposts itself, so the countdown keeps updating every 15 seconds while the activity
   * lives.
   */
  private val refresh = object : Runnable {
    override fun run() {
      metaView?.text = remainText()
      ticker.postDelayed(this, 15_000L)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    id = intent.getIntExtra(EXTRA_ID, 0)
    // A missing or blank title falls back to a generic line, so the title is never blank after
    // onCreate.
    title = (intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "有件事快到点了")
    body = intent.getStringExtra(EXTRA_BODY).orEmpty()
    dueAt = intent.getLongExtra(EXTRA_DUE_AT, 0L)

    // From API 27 the activity methods replace the deprecated window flags for showing over the
    // lock screen and waking the screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // Keeps the display on for as long as this window is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    setContentView(buildUi())
    haptic()
    // 全屏已接管，顺手收掉抽屉里那条来电通知
    try {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.cancel(IncomingCallController.notifyIdOf(id))
    } catch (_: Exception) { }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent == null) return
    id = intent.getIntExtra(EXTRA_ID, 0)
    // Unlike onCreate, a blank title or a missing body keeps the previous value, while a missing
    // id or due time resets to 0.
    title = (intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: title)
    body = intent.getStringExtra(EXTRA_BODY) ?: body
    dueAt = intent.getLongExtra(EXTRA_DUE_AT, 0L)
    setContentView(buildUi())
    haptic()
    // The new reminder's call notification is taken down too, as in onCreate.
    try {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.cancel(IncomingCallController.notifyIdOf(id))
    } catch (_: Exception) { }
  }

  companion object {
    const val EXTRA_ID = "id"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_DUE_AT = "due_at"
  }

  override fun onDestroy() {
    ticker.removeCallbacks(refresh)
    super.onDestroy()
  }

  /**
   * Converts dp to pixels, truncating: at density 2.75, dp(28) = 77.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  /**
   * Integer division rounds down: 150,000 ms left shows 2 minutes, and 5,400,000 ms shows 1 hour.
   * A due time of 0 or less means none was given.
   */
  private fun remainText(): String {
    if (dueAt <= 0L) return "这件事快到点了"
    val ms = dueAt - System.currentTimeMillis()
    return when {
      ms <= 0L -> "已经到点了，去看看办没办"
      ms < 60_000L -> "不到 1 分钟就到期"
      ms < 3_600_000L -> "还有 ${ms / 60_000L} 分钟到期"
      else -> "还有 ${ms / 3_600_000L} 小时到期"
    }
  }

  private fun buildUi(): View {
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(28), dp(56), dp(28), dp(40))
      background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.parseColor("#0E1A22"), Color.parseColor("#16303F"))
      )
    }

    // Zero-height spacers with weight 1, here and below, split the spare height equally, centering
    // the text block above the button row.
    root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

    val avatar = TextView(this).apply {
      // The avatar shows the first character of the trimmed title, with a fixed fallback when it
      // is empty.
      text = title.trim().firstOrNull()?.toString() ?: "账"
      setTextColor(Color.WHITE)
      textSize = 34f
      setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#2A6F8F"))
      }
    }
    root.addView(avatar, LinearLayout.LayoutParams(dp(96), dp(96)))

    root.addView(
      TextView(this).apply {
        text = "一本账 · 到期提醒"
        setTextColor(Color.parseColor("#8FA9BC"))
        textSize = 13f
        letterSpacing = 0.08f
        gravity = Gravity.CENTER
      },
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(24) }
    )

    root.addView(
      TextView(this).apply {
        text = title
        setTextColor(Color.WHITE)
        textSize = 25f
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
        gravity = Gravity.CENTER
        maxLines = 3
      },
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(12) }
    )

    metaView = TextView(this).apply {
      text = remainText()
      setTextColor(Color.parseColor("#9FE0C8"))
      textSize = 15f
      gravity = Gravity.CENTER
    }.also {
      root.addView(
        it,
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
          .apply { topMargin = dp(12) }
      )
    }
    // The text is filled immediately above; the first refresh comes 15 seconds later.
    ticker.postDelayed(refresh, 15_000L)

    // A blank body adds no view at all.
    if (body.isNotBlank()) {
      root.addView(
        TextView(this).apply {
          text = body
          setTextColor(Color.parseColor("#B9CBD8"))
          textSize = 15f
          gravity = Gravity.CENTER
          maxLines = 4
        },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
          .apply { topMargin = dp(14) }
      )
    }

    root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    // The first button only closes the screen; the reminder itself is left untouched.
    actions.addView(button("稍后", "#243642", "#D6E4EE") { finish() })
    actions.addView(button("去处理", "#2FBF8F", "#06221A") { goHandle() })
    root.addView(
      actions,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    )

    root.addView(
      TextView(this).apply {
        text = "稍后只是这次不吵你，事情还在清单里"
        setTextColor(Color.parseColor("#6E8697"))
        textSize = 12f
        gravity = Gravity.CENTER
      },
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(18) }
    )

    return root
  }

  /**
   * Builds a fixed 132 by 52 dp pill button; a corner radius of 26 dp is half the height, which
   * rounds the ends fully.
   */
  private fun button(label: String, bg: String, fg: String, onClick: () -> Unit): TextView =
    TextView(this).apply {
      text = label
      setTextColor(Color.parseColor(fg))
      textSize = 17f
      setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
      gravity = Gravity.CENTER
      isClickable = true
      isFocusable = true
      background = GradientDrawable().apply {
        cornerRadius = dp(26).toFloat()
        setColor(Color.parseColor(bg))
      }
      setOnClickListener { onClick() }
      layoutParams = LinearLayout.LayoutParams(dp(132), dp(52)).apply {
        marginStart = dp(10)
        marginEnd = dp(10)
      }
    }

  /**
   * Launch failures are swallowed and finish runs in every case, so the screen always closes. The
   * id travels both through NotifyRouter.put, only when positive, and as the reminder_id extra.
   */
  private fun goHandle() {
    try {
      if (id > 0) NotifyRouter.put(id)
      val launch = Intent(this, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra("reminder_id", id)
      }
      startActivity(launch)
    } catch (_: Exception) { }
    finish()
  }

  private fun haptic() {
    try {
      val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      if (!vibrator.hasVibrator()) return
      // Waits 0 ms, vibrates 400, pauses 200, vibrates 400; repeat index -1 plays the pattern
      // once.
      val pattern = longArrayOf(0, 400, 200, 400)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(pattern, -1)
      }
    } catch (_: Exception) { }
  }
}
