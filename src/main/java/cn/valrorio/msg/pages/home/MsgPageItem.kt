/*
 * Draws one conversation row of the message list as a single Compose function with no state of its
 * own. The caller supplies the record, an already formatted time string, the pressed flag and both
 * click handlers. Tap and long press both go straight to those handlers. The icon, badge, title,
 * time and last message are laid out left to right and top to bottom. Every font size is run
 * through getDisplayService().getFontSize before it is used as sp.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.R
import coil.compose.AsyncImage

/**
 * One conversation row of the message list: icon with the unread badge, title, time and the last
 * message. The row is drawn pressed while its conversation is the one being opened.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MsgPageItem(
    record: MessageViewRecord,
    time: String,
    pressed: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The background depends only on the caller's pressed flag, so the row stays highlighted for
    // as long as the caller keeps pressed true. Padding comes after combinedClickable, so the
    // padded area also takes taps and long presses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(if (pressed) R.color.color_F0F0F0 else R.color.color_FFFFFF))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 15.dp, end = 15.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is stacked over the icon at its top-right corner, inside the icon's 48dp box.
        Box {
            AsyncImage(
                model = record.icon,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            // Counts above 99 show as 99+.
            if (record.count > 0) {
                // No badge is drawn when count is zero or negative.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clip(CircleShape)
                        .background(Color(0xFFF52D2D))
                        .padding(horizontal = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // For example, a count of 7 shows "7" and a count of 150 shows "99+".
                    Text(
                        text = if (record.count > 99) "99+" else record.count.toString(),
                        color = Color.White,
                        fontSize = getDisplayService().getFontSize(10f).sp,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Takes the width left over after the 48dp icon and the 10dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title has weight(1f) but the time does not, so a long title is cut with an
                // ellipsis while the time keeps its full width.
                Text(
                    text = record.title,
                    color = colorResource(R.color.color_333333),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    modifier = Modifier.weight(1f),
                )
                // The time string is shown exactly as the caller passes it, on one line with no
                // ellipsis.
                Text(
                    text = time,
                    color = colorResource(R.color.color_8B8B8B),
                    maxLines = 1,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Only the first line of the last message is shown, ending in an ellipsis when it is
            // longer.
            Text(
                text = record.content,
                color = colorResource(R.color.color_8B8B8B),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = getDisplayService().getFontSize(13f).sp,
            )
        }
    }
}
