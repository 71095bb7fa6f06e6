package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.R
import coil.compose.AsyncImage

private val MineBubbleColor = Color(0xFFA9E97A)

// Lays out one chat message, choosing its bubble by the message type.
@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun ChatMessageContent(
    row: ChatRow,
    isMe: Boolean,
    bubbleMaxWidth: Dp,
    playing: Boolean,
    cardBackground: Color,
    textColor: Color,
    onVoiceClick: () -> Unit,
    onImageClick: () -> Unit,
    onVideoClick: () -> Unit,
    onCarClick: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bubbleColor = if (isMe) MineBubbleColor else cardBackground
    // Photos are square and videos share this width. For example, a 300 dp max bubble gives about
    // 129 dp of media.
    val mediaSize = bubbleMaxWidth * 0.43f
    // Any type not listed falls to the grey placeholder text at the end, which still answers a
    // long press.
    when (row.msg.type) {
        "text" -> Row(
            modifier = modifier
                .widthIn(max = bubbleMaxWidth)
                .combinedClickable(onLongClick = onLongPress) { },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The Row starts at the left, so an incoming tail goes before the bubble and the
            // user's own tail goes after it.
            if (!isMe) ChatBubbleTail(bubbleColor, false)
            // Font size and line height go through the same display scaling, so they keep the
            // 16:19 ratio.
            Text(
                text = row.contentText("text"),
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(bubbleColor)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = textColor,
                fontSize = getDisplayService().getFontSize(16f).sp,
                lineHeight = getDisplayService().getFontSize(19f).sp
            )
            if (isMe) ChatBubbleTail(bubbleColor, true)
        }
        "voice" -> Row(
            modifier = modifier
                .widthIn(max = bubbleMaxWidth)
                .combinedClickable(onLongClick = onLongPress, onClick = onVoiceClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (!isMe) ChatBubbleTail(bubbleColor, false)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(bubbleColor)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if(!isMe){
                    VoiceIcon(playing, Modifier.padding(end = 6.dp))
                }
                Text(
                    text = row.voiceLength(),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(16f).sp
                )
                // The user's own voice icon sits after the length and is turned 180° so it faces
                // the other way from an incoming one.
                if(isMe) {
                    VoiceIcon(
                        playing,
                        Modifier
                            .padding(start = 6.dp)
                            .rotate(180f)
                    )
                }
            }
            if (isMe) ChatBubbleTail(bubbleColor, true)
        }
        "img" -> AsyncImage(
            model = row.imageUrl(),
            contentDescription = null,
            modifier = modifier
                .size(mediaSize)
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(onLongClick = onLongPress, onClick = onImageClick),
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop
        )
        "video" -> Box(
            modifier = modifier
                .width(mediaSize)
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(onLongClick = onLongPress, onClick = onVideoClick),
            contentAlignment = Alignment.Center
        ) {
            // FillWidth with no set height means the box height follows the cover's aspect ratio.
            AsyncImage(
                model = row.videoCoverUrl(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                contentScale = ContentScale.FillWidth
            )
            // The play icon sits centred on the cover at 36% of mediaSize, about 46 dp when
            // mediaSize is 129 dp.
            Image(painterResource(R.drawable.audio_play), null, Modifier.size(mediaSize * 0.36f))
        }
        "wholesale-car" -> Row(
            modifier = modifier
                .width(bubbleMaxWidth)
                .height(80.dp)
                .combinedClickable(onLongClick = onLongPress, onClick = onCarClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The tail uses cardBackground even for the user's own messages, so car cards are
            // never green. The card takes weight 1, so it fills whatever the tail leaves of
            // bubbleMaxWidth.
            if (!isMe) ChatBubbleTail(cardBackground, false)
           ChatCarPreviewCard(
               row.msg.content.car,
               Modifier
                   .weight(1f)
                   .fillMaxHeight(),
               cardBackground = cardBackground
           )
            if (isMe) ChatBubbleTail(cardBackground, true)
        }
        else -> Text(
            text = "[暂不支持的消息]",
            modifier = modifier
                .clip(RoundedCornerShape(6.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .combinedClickable(onLongClick = onLongPress) {}
                .padding(8.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}
