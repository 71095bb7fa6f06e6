/*
 * Forwards a submit to the state, passing the nullable afterConfirm hook and both navigation
 * callbacks unchanged.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

internal suspend fun submitPrizeLike(
    state: PrizeLikeState,
    afterConfirm: (() -> Unit)?,
    onSaved: () -> Unit,
    onBack: () -> Unit,
) {
    state.handleSubmit(afterConfirm, onSaved, onBack)
}
