package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.runtime.MutableState

suspend fun confirmDeleteComment(
    pendingCommentId: MutableState<Long>,
    loadChatList: suspend () -> Unit
) {
    val commentId = pendingCommentId.value

    // The list reloads after the delete, and the pending id is then reset to 0L, which marks that
    // no comment is selected.
    deleteComment(
        commentId,
        {
            loadChatList()
        },
        {
            // Clear the pending selection once the request has finished
            pendingCommentId.value = 0L
        }
    )
}
