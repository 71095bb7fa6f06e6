package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

// Chat section of the market details screen: a send-message row above the list of
// comments, or an empty-state notice when there are none.
@Composable
private fun ChatSection(
    detail: MarketDetailUi,
    chatList: List<MarketCommentUi>,
    currentUserId: Long,
    onOpenMessageBox: (MarketSenderUi?) -> Unit,
    onDeleteComment: (MarketCommentUi) -> Unit
) {
    // The zero top padding lets this section sit directly under whatever is above it. The 20dp
    // bottom padding separates it from the content that follows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 聊一下
        val sendMessage = remember(onOpenMessageBox) {
            { onOpenMessageBox(null) }
        }
        // The whole row is the tap target, not just the icon or the label. Arrangement.End pushes
        // the icon and text to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .clickable(onClick = sendMessage),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has a null contentDescription because the text beside it already labels the
            // action.
            Image(
                painter = painterResource(id = R.drawable.chat),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )

            // The 8dp start padding is the gap between the 14dp icon and the label.
            Text(
                text = "聊一下",
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = 14.sp
            )
        }

        //聊天区域 start
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty list shows a grey notice instead of rows, so the rounded box never renders
            // with nothing inside it.
            if (chatList.isEmpty()) {
                Text(
                    text = "当前还没有人发表留言",
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = 14.sp
                )
            } else {
                // Each comment gets its own CommentRow, in list order. The row receives the
                // detail, the viewer's id and both callbacks, so it can act on that one comment.
                chatList.forEach { comment ->
                    CommentRow(comment, detail, currentUserId, onOpenMessageBox, onDeleteComment)
                }
            }
        }
        //聊天区域 end
    }
}
