/*
 * Describes one contract template with typed fields plus a raw key-value map; every field has a
 * default, so SettingPreviewContractTemplate() builds an empty placeholder.
 */
package cn.valrorio.book.pages.book.contract.setting.preview

internal data class SettingPreviewContractTemplate(
    val id: Long = 0L,
    val designId: Long = 0L,
    val type: String = "",
    val name: String = "",
    val version: String = "",
    val contractUrl: String = "",
    val isDefault: Boolean = false,
    val raw: Map<String, Any?> = emptyMap(),
)
