package cn.valrorio.discover.pages.discover.calculator

/** 计算器页面入口参数快照。 */
internal data class CalculatorPageState(
    val initialIndex: Int = 0,
    val price: String = "",
    val car: Map<String, Any?> = emptyMap(),
    val hasExplicitIndex: Boolean = false,
    val routeSignature: String = "",
)
