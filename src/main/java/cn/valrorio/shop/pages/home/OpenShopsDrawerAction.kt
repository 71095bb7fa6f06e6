/*
 * Wraps openShopsDrawer in a no-argument callback that carries the page state and drawer handler.
 */
package cn.valrorio.shop.pages.home

internal fun openShopsDrawerAction(
    state: ShopPageState,
    onShowDrawer: (Boolean) -> Unit
): () -> Unit = {
    openShopsDrawer(
        state = state,
        onShowShops = onShowDrawer
    )
}
