/*
 * One car parameter as a name/value pair, both empty by default.
 */
package cn.valrorio.book.pages.book.car.car_details

data class CarParamItem(val name: String = "", val value: String = "")
