/*
 * Keys each item for toggling select-all by its stableKey.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

internal object ToggleSelectAllKey : (ShareShopCarItem) -> String {
    override fun invoke(item: ShareShopCarItem): String {
        return item.stableKey()
    }
}
