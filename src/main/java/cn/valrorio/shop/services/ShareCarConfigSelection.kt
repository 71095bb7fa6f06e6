/*
 * Holds a named config entry whose toggle stays null when unset.
 */
package cn.valrorio.shop.services

data class ShareCarConfigSelection(
    val name: String = "",
    val toggle: Boolean? = null,
)
