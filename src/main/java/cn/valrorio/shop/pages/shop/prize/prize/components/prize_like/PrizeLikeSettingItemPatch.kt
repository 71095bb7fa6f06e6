/*
 * Mirrors PrizeLikeSettingItem's three fields as nullable strings, each null unless given, and is
 * visible only within its module.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

internal data class PrizeLikeSettingItemPatch(
    val attributeName: String? = null,
    val attributeValue: String? = null,
    val attributeRate: String? = null
)
