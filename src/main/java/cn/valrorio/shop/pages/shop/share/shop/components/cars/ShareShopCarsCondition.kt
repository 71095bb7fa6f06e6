/*
 * Carries the paging totals and the option lists for each filter of a car listing, with preset
 * labels for gearbox, mileage, price, body type and drive mode.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

/**
 * Brand, displacement, fuel and carport start empty, so those filters offer no options until a
 * caller supplies them; gearbox, mileage and price each begin with a catch-all entry.
 */
data class ShareShopCarsCondition(
    val totals: Int = 0,
    val totalPages: Int = 0,
    val brand: List<String> = emptyList(),
    val gearbox: List<String> = listOf("全部", "手动", "自动"),
    val vehicleMileage: List<String> = listOf("不限", "1万公里以内", "1-5万公里", "5-10万公里", "10-20万公里", "20-40万公里", "40万公里以上"),
    val priceRate: List<String> = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上"),
    val cartype: List<String> = listOf("两厢轿车", "三厢轿车", "SUV", "MPV", "跑车", "面包车/客车", "皮卡", "卡车货车"),
    val driveMode: List<String> = listOf("前驱", "后驱", "四驱"),
    val displacement: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val isLastPage: Boolean = false
)
