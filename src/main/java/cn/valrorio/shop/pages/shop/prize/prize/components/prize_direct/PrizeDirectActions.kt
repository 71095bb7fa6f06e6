/*
 * Suspend wrappers that hand loading and submission of the prize direct form to PrizeDirectState.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

internal suspend fun loadPrizeDirectState(
    state: PrizeDirectState,
) {
    state.getData()
}

/**
 * afterConfirm may be null; all three callbacks pass through unchanged.
 */
internal suspend fun submitPrizeDirect(
    state: PrizeDirectState,
    afterConfirm: (() -> Unit)?,
    onSaved: () -> Unit,
    onBack: () -> Unit,
) {
    state.handleSubmit(
        afterConfirm,
        onSaved,
        onBack,
    )
}
