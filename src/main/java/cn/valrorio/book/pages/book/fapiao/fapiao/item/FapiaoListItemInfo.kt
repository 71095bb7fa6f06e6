/*
 * Immutable fapiao list entry that embeds its linked bill; every field has a default, so an
 * instance can be built with no arguments.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao.item

data class FapiaoListItemInfo(
    val id: Long = 0,
    val type: Int = 0,
    val iNo: String = "",
    val amount : Double = 0.0,
    val makeTime : String = "",
    val controlCode : String = "",
    val originalId : Long = 0,
    val isInvalid : Boolean = false,
    val redId : Long = 0,
    val bName : String = "",
    val bill: FapiaoBillItemInfo = FapiaoBillItemInfo(),
)
