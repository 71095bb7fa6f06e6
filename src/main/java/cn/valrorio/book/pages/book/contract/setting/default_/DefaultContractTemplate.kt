/*
 * One contract template in the page's list; raw holds a string-keyed map beside the typed fields,
 * and every field has a default.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

internal data class DefaultContractTemplate(
    val id: Long = 0,
    val designId: Long = 0,
    val type: String = "",
    val name: String = "",
    val version: String = "",
    val contractUrl: String = "",
    val isDefault: Boolean = false,
    val raw: Map<String, Any?> = emptyMap(),
)
