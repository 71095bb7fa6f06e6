/*
 * Turns numbers into display strings: trimTrailingZeroFraction tidies an already formatted
 * decimal, and formatStatAmount rounds a Double and puts commas into its integer digits in groups
 * of 3 or 4. The group width comes from the explicit argument, otherwise from storage through
 * isQFormatEnabled, otherwise from the runtime flag set by setQFormatEnabled.
 */
package cn.valrorio.common.utils

import java.util.Locale

/**
 * 数字/格式化工具
 *
 * 统计展示统一在此：formatStatAmount（本地统计）。
 * qFormatEnabled 为 Q 学千分位开关的运行时默认值。
 *
 * 什么时候读存储？
 * - 本工具只做“格式化”，不负责持久化读写；
 * - 仅当 qFormatStatus 未显式传入时，formatStatAmount 才回退到运行时读取 StorageUtil。
 */
object FormatUtil {
  // 运行时可切换的 Q 格式开关
  @Volatile private var qFormatEnabled: Boolean = false

  fun setQFormatEnabled(enabled: Boolean) { qFormatEnabled = enabled }

  /**
   * A stored value that is missing or not a Boolean, or an IllegalStateException from storage,
   * falls back to the runtime flag.
   */
  private fun isQFormatEnabled(): Boolean {
    return try {
      (StorageUtil.getInstance().getSync("qFormatStatus", qFormatEnabled) as? Boolean
        ?: qFormatEnabled)
    } catch (e: IllegalStateException) {
      qFormatEnabled
    }
  }

  fun trimTrailingZeroFraction(raw: String): String {
    val normalized = raw.trim()
    val dotIndex = normalized.lastIndexOf('.')
    if (dotIndex < 0 || dotIndex == normalized.lastIndex) return normalized

    val integerPart = normalized.substring(0, dotIndex)
    val fractionPart = normalized.substring(dotIndex + 1)
    val integerDigits = integerPart.removePrefix("+").removePrefix("-").replace(",", "")
    if (integerDigits.isEmpty() || integerDigits.any { !it.isDigit() }) return normalized
    if (fractionPart.any { !it.isDigit() }) return normalized

    // Reached only when both sides are plain digits, so trimming cannot eat integer zeros:
    // "-0.000" becomes "-0" and then "0", and "1,200.50" becomes "1,200.5".
    val compact = normalized.trimEnd('0').trimEnd('.')
    return when (compact) {
      "-0", "+0" -> "0"
      else -> compact
    }
  }

  /**
   * 统计类展示函数（收拢 UI 层自写 format）
   *
   * formatStatAmount：卡片/统计/图表用数值展示（支持 Q 学分组布局）
   * - digits: 允许由外部指定，默认保持 2 位
   * - qFormatStatus: 显式覆盖开关；未传则使用持久化状态
   *
   * 参数：
   * - value: 原始数值
   * - digits: 展示小数位（1~6，超出范围按 2 位处理）
   * - qFormatStatus: 是否强制启用 Q 学分组（true=3 位分组；false=4 位分组）；null=读取持久化开关
   */
  fun formatStatAmount(value: Double, digits: Int = 2, qFormatStatus: Boolean? = null): String {
      /**
       * 规则说明：
       * 1) 非有限数值（NaN/无穷）：直接显示 0
       * 2) 0..1 区间：直接返回小数（避免被当成带值整数）
       * 3) 其余：按 Q 学开关分成 3 位(Q) 或 4 位(CN) 分组，并按逗号拼接
       */
      val effectiveDecimals = if (digits !in 1..6) 2 else digits
      if (value.isNaN() || value.isInfinite()) return "0"
      // Values from 0 to 1 skip grouping; a result that rounds to zero, such as 0.004 with 2
      // digits giving "0.00", is shown as 0.
      if (value in 0.0..1.0) {
          val s = String.format("%." + effectiveDecimals + "f", value)
          return if (s == "0.0" || s == "-0.0" || s == "0.00" || s == "-0.00") "0" else s
      }
          
      val digitsPerGroup = if (qFormatStatus ?: isQFormatEnabled()) 3 else 4
      val neg = value < 0.0
      val absVal = kotlin.math.abs(value)
      val s = String.format(Locale.US, "%." + effectiveDecimals + "f", absVal)
      val parts = s.split(".")
      val intStr = parts[0]
      val fracStr = if (parts.size > 1) parts[1] else "0"

      // --- 逗号分组布局：统一按 Q/CN 轨道处理 ---
      val rev = intStr.reversed()
      val sb = StringBuilder()
      // Digits are grouped from the right: 12345678.9 becomes 1234,5678.90 with groups of 4 and
      // 12,345,678.90 with groups of 3, before the fraction is trimmed.
      for (i in rev.indices) {
          sb.append(rev[i])
          val idx = i + 1
          if (idx % digitsPerGroup == 0 && idx != rev.length) sb.append(',')
      }
      var out = sb.toString().reversed()
      // Only values between -1 and 0 get here, since 0 to 1 returned earlier: -0.5 gives "-0.50"
      // with its zero kept, while -0.004 gives "0".
      if (out == "0") {
          val frInt = fracStr.toIntOrNull()
          if (frInt == 0) return "0"
          val fracStr2 = fracStr
          return if (neg) "-0.$fracStr2" else "0.$fracStr2"
      }
      out += "." + fracStr
      if (neg) out = "-$out"
      val dotZeroStr = if (effectiveDecimals == 2) ".00" else ".0"
      // An all-zero fraction is dropped entirely, so 100.00 becomes 100.
      if (out.contains(dotZeroStr) && fracStr.all { it == '0' }) return out.split(".")[0]
      if (out.contains(".")) {
          val arr = out.split(".")
          val whole = arr[0]
          val frac = arr[1]
          // Otherwise a single trailing zero is removed: with 3 digits, 1.2 gives 1.200 and then
          // 1.20.
          if (frac.isNotEmpty() && frac.last() == '0') {
              out = "$whole." + frac.substring(0, frac.length - 1)
          }
      }
      return if (out == "0.0" || out == "-0.0" || out == "0.00" || out == "-0.00") "0" else out
  }
}
