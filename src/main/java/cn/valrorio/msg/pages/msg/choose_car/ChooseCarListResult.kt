/*
 * Holds one page of cars; the defaults describe an empty, final page.
 */
package cn.valrorio.msg.pages.msg.choose_car

import cn.valrorio.common.models.ShopCar

internal data class ChooseCarListResult(
    val cars: List<ShopCar> = emptyList(),
    val isLastPage: Boolean = true
)
