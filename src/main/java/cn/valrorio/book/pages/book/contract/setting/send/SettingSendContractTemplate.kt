/*
 * Value type for the contract being sent: an id and a name, both with defaults.
 */
package cn.valrorio.book.pages.book.contract.setting.send

internal data class SettingSendContractTemplate(
    val id: Long = 0,
    val name: String = "",
)
