/*
 * Holds one page of car bills, its search condition and a last-page flag; the defaults describe an
 * empty result.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import cn.valrorio.common.models.ShopCar

internal data class CarsResponseData(
  val bills: List<ShopCar> = emptyList(), //账单列表
  val condition: CarsCarCondition? = null, //搜索条件
  val isLastPage: Boolean = false, //是否分页到最后一页
)
