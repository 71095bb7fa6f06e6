/*
 * Maps a list index to a key by applying key to items[index].
 */
package cn.valrorio.shop.pages.shop.manage.channel

internal class ShopItemKeyLambda(
    private val key: ((Any?) -> Any),
    private val items: List<ChannelShopItem?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
