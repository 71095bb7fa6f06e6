/*
 * Label and Int value pair used by every list in CustomerData.
 */
package cn.valrorio.common.constants

data class CustomerDataItem(
    val label: String,
    val value: Int
)
