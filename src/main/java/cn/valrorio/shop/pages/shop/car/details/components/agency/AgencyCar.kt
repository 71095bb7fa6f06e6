package cn.valrorio.shop.pages.shop.car.details.components.agency

/**
 * 代办车辆信息。
 */
data class AgencyCar(
    val id: Long = 0,
    val sbId: Long = 0,
    val billId: Long = 0,
    val storeId: Long = 0,
    val bookId: Long = 0,
    val colleaguePrice: String = "",
    val citywideOrder: AgencyCitywideOrder = AgencyCitywideOrder(),
    val oilCost: AgencyOilCost = AgencyOilCost(),
)
