/*
 * Pairs an integer id with a name for one mapped config entry.
 */
package cn.valrorio.shop.services

data class ShareCarMappedConfigItem(
    val id: Int = 0,
    val name: String = "",
)
