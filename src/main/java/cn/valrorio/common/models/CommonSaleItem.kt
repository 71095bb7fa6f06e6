/*
 * Holds one sale record as a single data class: ids, amounts, people, sub-items, images, approval
 * and update details, all in one flat object.
 */
package cn.valrorio.common.models

/**
 * Every property is a mutable var with a default, so CommonSaleItem() builds a blank record. Only
 * lastApproval defaults to a non-empty value. Generated equals and copy compare and copy all
 * properties, including the nested objects and lists.
 */
data class CommonSaleItem(
    var saleId: Long=0L,
    var saleName: String="",
    var saleAmount: Double = 0.0,
    var saleTime: String="",
    var name: String="",
    var ownerId: String="",
    var owner:String="",
    var itemId: Long=0L,
    var allMoney: BillItemMoney = BillItemMoney(),
    var saleStatus:String = "",
    var payee: BillItemPerson= BillItemPerson(),
    var receiptDate:String="",
    var items:List<BillSaleSubItem> = listOf(),
    var remarks:String = "",
    var type:String = "",
    var refund:Double=0.0,
    var refundId:Long = 0L,
    var payUid:Long = 0L,
    var payType:Long = 0L,
    var person:PersonInfo=PersonInfo(),
    var imgList: List<String> =listOf(),
    var isOffChildItem: Boolean = true,

    var isSameGroup: Boolean = false,
    var isSameGroupModify: Boolean = false,
    var approval:BillApprovalInfo = BillApprovalInfo(),
    var lastApproval: String="未申请",
    var createTime:String="",
    var updated: BillUpdatedInfo = BillUpdatedInfo()

    )
