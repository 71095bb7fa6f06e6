/*
 * Pairs a filter type name with its chosen value, which may be null.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

data class CarsSelectedFilterItem(
  val type: String,
  val value: Any?,
)
