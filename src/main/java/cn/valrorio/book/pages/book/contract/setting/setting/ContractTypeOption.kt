/*
 * Holds one contract type choice: a key, a title, and a tip that defaults to empty.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

internal data class ContractTypeOption(
    val key: String,
    val title: String,
    val tip: String = ""
)
