/*
 * Immutable person record; every field has a default, so it can be built with no arguments.
 */
package cn.valrorio.book.pages.book.contract.contract.components.item

data class ContractSelectUsePerson(
    val userId: Long = 0,
    val name: String = "",
    val portraitUrl:String="",
    val phone: String = ""
)
