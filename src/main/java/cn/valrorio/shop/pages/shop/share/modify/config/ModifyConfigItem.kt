/*
 * Identifies a config entry by id and name, with the toggle off and order zero by default.
 */
package cn.valrorio.shop.pages.shop.share.modify.config

data class ModifyConfigItem(
    val id: Int,
    val name: String,
    val toggle: Boolean = false,
    val order: Int = 0,
)
