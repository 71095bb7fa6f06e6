/*
 * Models one editable sale record whose properties all have defaults, so the no-argument
 * constructor, which the factory below wraps, gives a blank sale.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

/**
 * Every property is a var, so one instance can be changed in place; items starts with one default
 * child item rather than empty.
 */
data class AutobookSaleData(
    var id:String="",
    var saleId:Long=0L,
    var ownerId:String="",
    var owner:String="",
    var name:String="销售价",
    var itemId:Long=0,
    var allMoney: AutobookSaleMoney = AutobookSaleMoney(),
    var saleStatus:String="",
    var payee: AutobookSalePerson = AutobookSalePerson(),
    var receiptDate:String="",
    var items:List<AutobookSaleChildItem> = listOf(createDefaultAutobookSaleItem()),
    var remarks:String="",
    var imgList:List<String> = emptyList(),
    var refund:Double=0.0,
    var refundId:Long=0L,
    var approval: AutobookSaleApproval = AutobookSaleApproval(),
    var lastApproval:String="未申请",
    var isOffChildItem:Boolean=true
)

fun createDefaultAutobookSale(): AutobookSaleData = AutobookSaleData()

/**
 * The items default calls this, so each new sale gets its own one-element list.
 */
fun createDefaultAutobookSaleItem(): AutobookSaleChildItem = AutobookSaleChildItem()
