/*
 * Holds two lists of config items as the page state, with no defaults.
 */
package cn.valrorio.shop.pages.shop.share.modify.config

data class ModifyConfigPageState(
    val configData: List<ModifyConfigItem>,
    val configList: List<ModifyConfigItem>
)
