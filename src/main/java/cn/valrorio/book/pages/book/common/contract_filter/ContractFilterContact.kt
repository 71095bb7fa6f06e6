/*
 * Holds a contact's user id, name, phone, portrait and real name, each defaulting to an empty
 * value.
 */
package cn.valrorio.book.pages.book.common.contract_filter

data class ContractFilterContact(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = "",
    val portrait: String = "",
    val realname: String = "",
)
