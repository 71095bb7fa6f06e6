/*
 * Common contract for header, item and footer rows: a group index and a key.
 */
package cn.valrorio.book.pages.book.car.car_details

internal sealed interface CarParamPanelRow {
    val groupIndex: Int
    val key: String
}
