package com.obtarix.telemetry

/**
 * 进程内指标状态
 */
object TelemetryState {
  @Volatile var peakPssKb: Int = 0       // 峰值内存 PSS（KB），每次快照累计 max
  @Volatile var slowFrames: Int = 0      // 卡顿帧累计
  @Volatile var totalFrames: Int = 0     // 总帧数
  @Volatile var coldStartMs: Int = -1    // 冷启动耗时（ms）；-1 = 未测得

  /**
   * Records kb if it exceeds the stored peak and returns the running maximum.
   */
  fun samplePss(kb: Int): Int {
    if (kb > peakPssKb) peakPssKb = kb
    return peakPssKb
  }
}
