/*
 * Holds shipment status, tracking number, courier contact and node list, all defaulting empty.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

internal data class QimoyiLogisticsInfo(
    val status: String = "",
    val number: String = "",
    val courier: String = "",
    val courierPhone: String = "",
    val list: List<QimoyiLogisticsNode> = emptyList(),
)
