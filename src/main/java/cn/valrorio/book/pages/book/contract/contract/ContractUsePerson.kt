/*
 * Identifies a person by id, name and portrait string; all default to zero or empty.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractUsePerson(
    val useId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
)
