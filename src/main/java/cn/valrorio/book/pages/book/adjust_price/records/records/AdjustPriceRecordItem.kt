/*
 * Holds one price-adjustment record: covered ids, user, creation time, count, seven price strings
 * each paired with a preceding type string, and cost and sale money lists.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

/**
 * Every field defaults to an empty value, so AdjustPriceRecordItem() builds a blank record.
 */
data class AdjustPriceRecordItem(
    val ids: List<Long> = emptyList(),
    val user: AdjustPriceRecordUser = AdjustPriceRecordUser(),
    val createTime: String = "",
    val count: String = "",
    val bpType: String = "",
    val bidPrice: String = "",
    val hpType: String = "",
    val hallPrice: String = "",
    val shpType: String = "",
    val shopPrice: String = "",
    val sspType: String = "",
    val shopStaffPrice: String = "",
    val stpType: String = "",
    val staffPrice: String = "",
    val mpType: String = "",
    val marketPrice: String = "",
    val wpType: String = "",
    val wholesalePrice: String = "",
    val costList: List<AdjustPriceRecordMoneyItem> = emptyList(),
    val saleList: List<AdjustPriceRecordMoneyItem> = emptyList()
)
