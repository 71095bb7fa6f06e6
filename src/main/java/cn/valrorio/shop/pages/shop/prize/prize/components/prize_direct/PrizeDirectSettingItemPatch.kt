/*
 * Nullable counterpart of PrizeDirectSettingItem, so each attribute field can be left unset.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

internal data class PrizeDirectSettingItemPatch(
    val attributeName: String? = null,
    val attributeValue: String? = null,
    val attributeRate: String? = null
)
