/*
 * Pairs a list of car rows with a car condition.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import cn.valrorio.common.models.ShopCar

internal data class UpdateCarsResult(
  val rows: List<ShopCar>,
  val condition: CarsCarCondition,
)
