/*
 * Holds one cost entry as mutable data, with defaults so that a no-argument constructor yields a
 * complete starting record.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

/**
 * Every property is a var with a default, so instances can be edited in place. Items starts with
 * one default child item rather than an empty list, built anew for each instance.
 */
data class AutobookCostData(
    var id: String = "",
    var costId: Long = 0,
    var ownerId: String = "",
    var owner: String = "",
    var name: String = "收车价",
    var itemId: Long = 0,
    var allMoney: AutobookCostMoney = AutobookCostMoney(),
    var payStatus: String = "",
    var payer: AutobookCostPerson = AutobookCostPerson(),
    var payDate: String = "",
    var items: List<AutobookCostChildItem> = listOf(createDefaultAutobookCostItem()),
    var remarks: String = "",
    var imgList: List<String> = listOf(),
    var refund: Double = 0.0,
    var refundId: Long = 0,
    var approval: AutobookCostApproval = AutobookCostApproval(),
    var lastApproval: String = "未申请",
    var isOffChildItem: Boolean = true
)

/**
 * Each call returns a new instance built from all the defaults.
 */
fun createDefaultAutobookCost(): AutobookCostData = AutobookCostData()

fun createDefaultAutobookCostItem(): AutobookCostChildItem = AutobookCostChildItem()
