package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.runtime.MutableState

// Deletes the clue shown on the page on behalf of the current user, then goes back.
suspend fun confirmDeleteClue(
    onBack: () -> Unit,
    detail: MutableState<MarketDetailUi>,
    currentUserId: () -> Long
) {
    // The clue id is read once before the call, so a later change to detail does not change which
    // clue is deleted.
    val id = detail.value.id
    val userId = currentUserId()

    deleteClue(
        id,
        userId,
        onBack
    )
}
