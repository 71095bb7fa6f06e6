package cn.valrorio.book.pages.book.car.car_details

data class CarRate(
    val content: String = "查询结果已经过多重验证，准确率为90%",
    val value: Double = 90.0
) {
    // Values up to 1.0 are treated as fractions, larger ones as percentages; non-positive falls back to 90.
    val percent: Int
        get() = when {
            value <= 0.0 -> 90
            // For example, 0.9 gives 90, 1.0 gives 100, 85.5 gives 85, and 150 is capped to 100.
            value <= 1.0 -> (value * 100.0).toInt()
            else -> value.toInt()
        }.coerceIn(0, 100)
}
