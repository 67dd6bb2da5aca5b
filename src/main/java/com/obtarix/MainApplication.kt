/*
 * Builds the single React Native host for the process and picks which JS bundle it runs. The
 * bundle is either a downloaded OTA bundle path or the one packaged in the APK. The host combines
 * the autolinked native packages with a fixed list of packages added by hand. The OTA path is read
 * only once, when reactHost is first accessed, so an update that OtaFetcher fetches after that
 * point is not used by this host. attachBaseContext limits the font scale before any resources are
 * resolved.
 */
package com.obtarix

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.obtarix.backup.BackupCryptoPackage
import com.obtarix.bill.BillPickerPackage
import com.obtarix.biometric.BiometricsPackage
import com.obtarix.calendar.CalendarSyncPackage
import com.obtarix.call.IncomingCallPackage
import com.obtarix.datepicker.DatePickerPackage
import com.obtarix.device.DeviceKeyPackage
import com.obtarix.envelope.EnvelopeCryptoPackage
import com.obtarix.feedback.FeedbackSoundPackage
import com.obtarix.filesave.FileSavePackage
import com.obtarix.invite.InvitePackage
import com.obtarix.model.ModelAssetPackage
import com.obtarix.model.ModelUpdatePackage
import com.obtarix.notify.LocalNotifyPackage
import com.obtarix.ocr.OcrModelPackage
import com.obtarix.ota.OtaBundle
import com.obtarix.ota.OtaFetcher
import com.obtarix.ota.OtaPackage
import com.obtarix.picker.MediaPickerPackage
import com.obtarix.saveimage.SaveImagePackage
import com.obtarix.secure.SecureScreenPackage
import com.obtarix.secure.SecureStorePackage
import com.obtarix.shortcut.ShortcutPackage
import com.obtarix.telemetry.TelemetryPackage
import com.obtarix.timepicker.TimePickerPackage
import com.obtarix.tts.TtsPackage
import com.obtarix.voice.VoiceRecordPackage
import com.obtarix.widget.WidgetBridgePackage
import com.obtarix.wx.WxAuthPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  /**
   * by lazy runs this block once per process, on first access, so the bundle path and package list
   * are fixed from then on.
   */
  override val reactHost: ReactHost by lazy {
    // OTA：有已下载的 bundle 则用其路径；为 null 时走内置 APK bundle
    val jsBundlePath = OtaBundle.pathOrNull(applicationContext)

    val packageList =
        PackageList(this)
            .packages.apply {
              // Packages that cannot be autolinked yet can be added manually here, for example:
              add(MediaPickerPackage())
              add(CalendarSyncPackage())
              add(VoiceRecordPackage())
              add(ModelAssetPackage())
              add(ModelUpdatePackage())
              add(WxAuthPackage())
              add(SaveImagePackage())
              add(LocalNotifyPackage())
              add(InvitePackage())
              add(BillPickerPackage())
              add(ShortcutPackage())
              add(SecureStorePackage())
              add(SecureScreenPackage())
              add(FileSavePackage())
              add(TimePickerPackage())
              add(DatePickerPackage())
              add(FeedbackSoundPackage())
              add(TelemetryPackage())
              add(DeviceKeyPackage())
              add(WidgetBridgePackage())
              add(OcrModelPackage())
              add(EnvelopeCryptoPackage())
              add(IncomingCallPackage())
              add(BackupCryptoPackage())
              add(BiometricsPackage())
              add(OtaPackage())
              add(TtsPackage())
            }
    // With useDevSupport = false, the host never contacts a development server and loads only the
    // file bundle or the packaged bundle.
    DefaultReactHost.getDefaultReactHost(
        context = applicationContext,
        packageList = packageList,
        jsBundleFilePath = jsBundlePath,
        useDevSupport = false)
  }

  override fun onCreate() {
    super.onCreate()
    // React Native is loaded first; the OTA check then runs without blocking startup.
    loadReactNative(this)
    // 启动时异步检查并拉取 OTA 更新
    OtaFetcher.checkAndFetchAsync(applicationContext)
  }

  /**
   * 字体大小上限：系统字号超过 [MAX_FONT_SCALE] 时强制压回，避免文字把布局撑爆。
   */
  override fun attachBaseContext(newBase: Context) {
    val baseConfig = newBase.resources.configuration
    // The configuration is copied so the original in newBase is left unchanged. For example, a
    // system scale of 1.3 is capped to 1.2, while 1.0 or exactly 1.2 passes through as is.
    val capped = Configuration(baseConfig)
    if (capped.fontScale > MAX_FONT_SCALE) {
      capped.fontScale = MAX_FONT_SCALE
      // createConfigurationContext returns a context whose resources use the capped scale, and
      // every component of the app inherits it.
      super.attachBaseContext(newBase.createConfigurationContext(capped))
    } else {
      super.attachBaseContext(newBase)
    }
  }

  companion object {
    /** 字体缩放上限 */
    private const val MAX_FONT_SCALE = 1.2f
  }
}
