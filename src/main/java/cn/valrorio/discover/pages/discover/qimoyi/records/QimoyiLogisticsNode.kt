/*
 * One logistics step: time and status text, both defaulting empty.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

internal data class QimoyiLogisticsNode(
    val time: String = "",
    val status: String = "",
)
