/*
 * Turns a tap on a rendered message into a click on the replyer or sender whose annotated name was
 * hit, and turns a long press into onLongClick. The layout comes from shared mutable state, so a
 * tap that arrives while it is still null does nothing.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal suspend fun PointerInputScope.handleMarketMessageTextTap(
    onLongClick: () -> Unit,
    text: AnnotatedString,
    replyer: MarketSender,
    currentUserId: Long,
    onReplyerClick: (MarketSender) -> Unit,
    sender: MarketSender,
    onSenderClick: (MarketSender) -> Unit,
    textLayoutResult: MutableState<TextLayoutResult?>,
) {
    // A tap searches annotations within one character on either side of the hit offset, clamped to
    // the text. For example, pos 0 in a 10-character text searches 0 to 1.
    detectTapGestures(
        onLongPress = { onLongClick() },
        onTap = { offset ->
            val layout = textLayoutResult.value ?: return@detectTapGestures
            val pos = layout.getOffsetForPosition(offset)
            val start = (pos - 1).coerceAtLeast(0)
            val end = (pos + 1).coerceAtMost(text.length)

            val replyerAnnotations = text.getStringAnnotations("market_item_replyer", start, end)
            val senderAnnotations = text.getStringAnnotations("market_item_sender", start, end)

            if (replyerAnnotations.isNotEmpty() && replyer.userId != currentUserId) {
                // The replyer takes precedence when both names fall in the window. If the replyer
                // is the current user, a sender hit in the same window still counts.
                onReplyerClick(replyer)
            } else if (senderAnnotations.isNotEmpty() && sender.userId != currentUserId) {
                onSenderClick(sender)
            } else if (replyerAnnotations.isEmpty() && senderAnnotations.isEmpty() && sender.userId != currentUserId) {
                // A tap on plain text away from both names opens the sender. No callback fires
                // when the target is the current user.
                onSenderClick(sender)
            }
        }
    )
}
