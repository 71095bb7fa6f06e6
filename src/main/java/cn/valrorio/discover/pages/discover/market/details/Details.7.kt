package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LinkBlue = Color(0xFF576B95)
private val logger = Logger("MarketDetails")

/**
 * Renders one comment as "sender 回复 target：content" with tappable names. Long press offers
 * deletion only on the current user's own comments.
 */
@Composable
private fun CommentRow(
    item: MarketCommentUi,
    detail: MarketDetailUi,
    currentUserId: Long,
    onOpenMessageBox: (MarketSenderUi) -> Unit,
    onDeleteComment: (MarketCommentUi) -> Unit,
) {
    val replyUser = item.replyTarget(detail)
    // A reply label is shown only for a real target (positive id) that is not the sender, so
    // self-replies render as plain comments.
    val hasReply = replyUser.userId > 0 && replyUser.userId != item.sender.userId
    val replyColor = colorResource(R.color.color_A9A9A9)
    val contentColor = colorResource(R.color.color_333333)
    val annotated = buildAnnotatedString {
        // The annotation tags let the tap handler find which name was hit; each holds that user's
        // id as a string.
        pushStringAnnotation("market_detail_comment_sender", item.sender.userId.toString())
        withStyle(SpanStyle(color = LinkBlue)) { append(item.sender.name) }
        pop()
        if (hasReply) {
            withStyle(SpanStyle(color = replyColor)) { append(" 回复 ") }
            pushStringAnnotation("market_detail_comment_reply", replyUser.userId.toString())
            withStyle(SpanStyle(color = LinkBlue)) { append(replyUser.name) }
            pop()
        }
        withStyle(SpanStyle(color = contentColor)) { append("：${item.content}") }
    }
    // Holds the last text layout so taps can be mapped to character offsets; keyed on the text so
    // a changed comment drops the stale layout, and taps before the first layout are ignored.
    val layout = remember(annotated) {
        mutableStateOf<TextLayoutResult?>(null)
    }
    BasicText(
        text = annotated,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).pointerInput(annotated, item.id, currentUserId) {
            // Long press deletes the user's own comment; tapping a name opens a message box for that user.
            detectTapGestures(
                onLongPress = {
                    if (item.sender.userId == currentUserId) onDeleteComment(item)
                },
                onTap = { point ->
                    val result = layout.value ?: return@detectTapGestures
                    val position = result.getOffsetForPosition(point)
                    val start = (position - 1).coerceAtLeast(0)
                    val end = (position + 1).coerceAtMost(annotated.length)
                    val replyAnnotation = annotated.getStringAnnotations("market_detail_comment_reply", start, end).isNotEmpty()
                    val senderAnnotation = annotated.getStringAnnotations("market_detail_comment_sender", start, end).isNotEmpty()
                    when {
                        // Reply is tested before sender, so a tap on the border between the two
                        // names goes to the reply target; neither ever opens a message box for the
                        // current user.
                        replyAnnotation && replyUser.userId != currentUserId -> onOpenMessageBox(replyUser)
                        senderAnnotation && item.sender.userId != currentUserId -> onOpenMessageBox(item.sender)
                    }
                },
            )
        },
        style = TextStyle(fontSize = 14.sp, lineHeight = 25.sp),
        onTextLayout = { layout.value = it },
    )
}

/**
 * A replyUserId of 0 posts a top-level comment; any other value posts a reply to that user.
 */
private suspend fun sendMessage(
    detailId: Long,
    content: String,
    replyUserId: Long,
    onReload: suspend () -> Unit,
) {
    // Whitespace-only input is rejected before any loading indicator or request starts.
    val trimmed = content.trim()
    if (trimmed.isEmpty()) {
        Uni.showToast("请输入留言")
        return
    }
    Uni.showLoading("发送中...")
    try {
        val json = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "citywide/comment/clue",
                mapOf(
                    "id" to detailId,
                    "userId" to userService.getRuntimeUserId(),
                    "replyId" to replyUserId,
                    "content" to trimmed,
                ),
            )
        }
        // Hidden before either outcome toast, and again in the catch block, so the loading
        // indicator never outlives the request.
        Uni.hideLoading()
        if (json.responseCode().isSuccessCode()) {
            Uni.showSuccessToast(if (replyUserId == 0L) "留言成功" else "回复成功")
            // Reloads only on success, so a failed send leaves the list unchanged.
            onReload()
        } else {
            // Prefers the server's message and falls back to a generic one when it is blank.
            Uni.showFailToast(json["msg"].asString().ifBlank { "发送失败" })
        }
    } catch (e: Exception) {
        logger.error("[MarketDetails] sendMessage failed", e.message)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}
