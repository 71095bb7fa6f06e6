/*
 * Holds one detail record as read-only values, with each property defaulting to zero, false or an
 * empty string.
 */
package cn.valrorio.book.pages.book.fapiao.details.components.sg

/**
 * As a data class, its equals, hashCode and copy cover all seventeen properties.
 */
data class SgFapiaoDetailInfo(
    val id: Long = 0L,
    val type: Int = 0,
    val iNo: String = "",
    val iType: String = "",
    val amount: Double = 0.0,
    val originalId: Long = 0L,
    val originalNo: String = "",
    val isInvalid: Boolean = false,
    val redId: Long = 0L,
    val sName: String = "",
    val sCode: String = "",
    val sAddress: String = "",
    val sPhone: String = "",
    val makeName: String = "",
    val makeTime: String = "",
    val invoice: String = "",
    val pdf: String = ""
)
