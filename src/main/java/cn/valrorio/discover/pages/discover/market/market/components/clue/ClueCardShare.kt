/*
 * Forwards a clue item, its auth flag and a scene number unchanged to shareItem, returning
 * whatever shareItem returns.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

internal suspend fun shareClueCard(
    item: ClueItemUi,
    isAuth: Boolean,
    scene: Int,
) = shareItem(item, isAuth, scene)
