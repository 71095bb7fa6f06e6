/*
 * Immutable data class of voucher fields, each with a default, so it can be built with no
 * arguments.
 */
package cn.valrorio.common.models

/**
 * Changes need copy(); money and date stay plain strings, and files holds untyped elements.
 */
data class BillVoucherInfo(
    val send: Boolean = false,
    val jie: String = "",
    val jieName: String = "",
    val dai: String = "",
    val daiName: String = "",
    val setting: String = "",
    val name: String = "",
    val money: String = "",
    val files: List<Any> = emptyList(),
    val date: String = "",
    val bsId: Long = 0L,
    val vid: Long = 0L,
    val first: Boolean = false,
    val bookset: String = ""
)
