/*
 * Holds a refund voucher's fields in one mutable data class; every property has a default, so an
 * empty instance can be built and filled later.
 */
package cn.valrorio.book.pages.book.car.sale.components

/**
 * Generated equals, hashCode and copy use all fourteen properties, so changing one after hashing
 * an instance changes its hash.
 */
data class RefundVoucher(
    var send : Boolean = false,
    var jie :String = "",
    var jieName :String = "",
    var dai :String = "",
    var daiName :String = "",
    var setting :String = "",
    var name :String = "",
    var money :String = "",
    var files : List<FileItem> = emptyList(),
    var date :String = "",
    var bsId :Long = 0L,
    var vid :Long = 0L,
    var first:Boolean = false,
    var bookset:String = ""
)
