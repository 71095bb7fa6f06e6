/*
 * Handles pointer input on a clue message made of annotated text, turning taps on the sender's or
 * replyer's name into callbacks. A tap is mapped to a character offset through the latest text
 * layout, then checked against the name annotations within one character either side. Taps made
 * before any layout exists are ignored.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal class ClueMessageTextTap(
    private val onLongClick: () -> Unit,
    private val text: AnnotatedString,
    private val replyer: ClueSenderUi,
    private val currentUserId: Long,
    private val onReplyerClick: (ClueSenderUi) -> Unit,
    private val sender: ClueSenderUi,
    private val onSenderClick: (ClueSenderUi) -> Unit,
    private val textLayoutResult: MutableState<TextLayoutResult?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // A long press anywhere on the text goes to onLongClick, and only a short tap runs the
            // name lookup below.
            detectTapGestures(
                onLongPress = { onLongClick() },
                onTap = { tapOffset ->
                    val layoutResult = textLayoutResult.value ?: return@detectTapGestures
                    val pos = layoutResult.getOffsetForPosition(tapOffset)

                    // 放宽点击判定：允许前后各1个字符的容差
                    val startRange = (pos - 1).coerceAtLeast(0)
                    val endRange = (pos + 1).coerceAtMost(text.length)
                    val replyerAnnotations = text.getStringAnnotations("market_clue_replyer", startRange, endRange)
                    val senderAnnotations = text.getStringAnnotations("market_clue_sender", startRange, endRange)
                    val isOnReplyerName = replyerAnnotations.isNotEmpty()
                    val isOnSenderName = senderAnnotations.isNotEmpty()

                    when {
                        // 点击回复者名字：非自己时打开dialog
                        isOnReplyerName && replyer.userId != currentUserId -> {
                            // The replyer is checked first, so when the tolerance window touches
                            // both names the replyer wins; at offset 5 the window is 4 to 6, and
                            // at offset 0 it is 0 to 1.
                            onReplyerClick(replyer)
                        }
                        // 点击发布者名字：非自己时打开dialog
                        isOnSenderName && sender.userId != currentUserId -> {
                            // This branch also catches a tap on the replyer's name when the
                            // replyer is the current user, provided the sender's annotation was
                            // hit too.
                            onSenderClick(sender)
                        }
                        // 未命中任何名字时，默认按点击发布者处理
                        (!isOnReplyerName && !isOnSenderName) && sender.userId != currentUserId -> {
                            // A tap on no name goes to the sender, but nothing fires if the sender
                            // is the current user or if the tap landed on a name belonging to the
                            // current user.
                            onSenderClick(sender)
                        }
                    }
                }
            )
    }
}
