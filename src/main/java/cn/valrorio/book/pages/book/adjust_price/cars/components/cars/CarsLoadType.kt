/*
 * Names three kinds of list load: reload, refresh and load.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

internal enum class CarsLoadType {
  Reload,
  Refresh,
  Load
}
