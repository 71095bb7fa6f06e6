/*
 * Names a parameter group and holds its items, both defaulting to empty.
 */
package cn.valrorio.book.pages.book.car.car_details

data class CarParamGroup(val name: String = "", val contents: List<CarParamItem> = emptyList())
