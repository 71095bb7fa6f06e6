/*
 * Keys each item for toggling a car by its stableKey.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

internal object ToggleCarKey : (ShareShopCarItem) -> String {
    override fun invoke(item: ShareShopCarItem): String {
        return item.stableKey()
    }
}
