/*
 * Bundles the config mode, a max count and two item lists, defaulting to Poster mode, a max count
 * of 12 and empty lists.
 */
package cn.valrorio.shop.pages.shop.share.modify.config

data class ModifyConfigPayload(
    val mode: ShareModifyConfigMode = ShareModifyConfigMode.Poster,
    val maxCount: Int = 12,
    val configData: List<ModifyConfigItem> = emptyList(),
    val configList: List<ModifyConfigItem> = emptyList()
)
