package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.msg.R
import coil.compose.AsyncImage

private val MineAvatarPressedColor = Color(0xFFE26A6A)
private val TargetAvatarPressedColor = Color(0xFF5C95F1)

// Inner content of the user message row: the target's avatar sits on the left and the own avatar
// on the right, with the message bubble width capped by the available width.
@Composable
private fun BoxWithConstraintsScope.UserMessageRowContent(
    isMine: Boolean,
    target: ChatTarget,
    onAvatarClick: () -> Unit,
    row: ChatRow,
    highlightedId: Long,
    valueA: Long,
    valueB: Long,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    minePortraitUrl: String,
) {
    // Clamped so that a width narrower than the avatar gives 0dp rather than a negative bubble
    // width.
    val widthWithoutAvatar = (maxWidth - 45.dp).coerceAtLeast(0.dp)
    // 45dp is the 40dp avatar plus the 5dp spacer. At maxWidth 360dp, the first limit is 315dp and
    // this one is (390 × 0.8) = 312dp, so 312dp wins. Below 345dp, the avatar deduction is the
    // smaller one.
    val scaledWidth = (maxWidth + 30.dp) * 0.8f
    val maxBubbleWidth = minOf(widthWithoutAvatar, scaledWidth)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isMine) {
            ChatAvatar(target.portraitUrl, TargetAvatarPressedColor, onAvatarClick)
            Spacer(Modifier.width(5.dp))
        }
        ChatMessageContent(
            row,
            isMine,
            maxBubbleWidth,
            highlightedId == row.id,
            valueA,
            valueB,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
        )
        if (isMine) {
            Spacer(Modifier.width(5.dp))
            // A blank own portrait URL falls back to the portrait carried in the message's user
            // info.
            ChatAvatar(
                minePortraitUrl.ifBlank { row.msg.userinfo.portrait },
                MineAvatarPressedColor,
                onAvatarClick,
            )
        }
    }
}

@Composable
private fun ChatAvatar(url: String, pressedColor: Color, onClick: () -> Unit) {
    // The same source feeds both the press state and clickable, so pressing recolours the
    // background. With indication set to null, that colour change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier =
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (isPressed) pressedColor else Color.White)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The 40dp box shows this image around the 37dp avatar, leaving a 1.5dp ring.
        Image(
            painter = painterResource(R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // A blank URL loads the bundled portrait drawable instead of a remote image.
        AsyncImage(
            model = url.ifBlank { R.drawable.portrait },
            contentDescription = null,
            modifier =
                Modifier
                    .size(37.dp)
                    .clip(CircleShape),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop,
        )
    }
}
