/*
 * Common row type; "header-", "item-" and "footer-" key prefixes keep kinds distinct.
 */
package cn.valrorio.discover.pages.discover.car_details

sealed interface CarParamPanelRow {
    val key: String
    val groupIndex: Int
}
