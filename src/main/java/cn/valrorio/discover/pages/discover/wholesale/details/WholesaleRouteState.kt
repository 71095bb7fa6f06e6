package cn.valrorio.discover.pages.discover.wholesale.details

// 进入批发详情页时携带的路由参数。
data class WholesaleRouteState(
    val car: Map<String, Any> = emptyMap(),
    val id: Long = 0,
    val sendCar: Boolean = false,
    val from: String = "全国批发",
    val toSignature: String = "",
    val published: String = "",
    val returnEvent: String = "",
)
