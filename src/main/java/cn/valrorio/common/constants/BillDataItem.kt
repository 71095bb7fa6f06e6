/*
 * Pairs a display label with the integer code stored for it.
 */
package cn.valrorio.common.constants

data class BillDataItem(val label: String, val value: Int)
