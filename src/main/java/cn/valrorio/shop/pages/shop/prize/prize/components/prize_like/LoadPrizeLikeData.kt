/*
 * Loads the prize-like data by delegating directly to the state's getData.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

internal suspend fun loadPrizeLikeData(state: PrizeLikeState) {
    state.getData()
}
