package cn.valrorio.discover.pages.discover.car_details

data class CarRate(
    val content: String = "查询结果已经过多重验证，准确率为90%",
    val value: Double = 90.0
) {
    /**
     * Example: value 0.873 gives 87, 95.6 gives 95, 0 or negative gives 90, 150 clamps to 100.
     */
    val percent: Int
        get() {
            // Non-positive values fall back to 90; values up to 1.0 are treated as fractions.
            val rawPercent = when {
                value <= 0.0 -> 90.0
                value <= 1.0 -> value * 100.0
                else -> value
            }
            // toInt truncates toward zero rather than rounding, so 99.9 becomes 99.
            return rawPercent.toInt().coerceIn(0, 100)
        }
}
