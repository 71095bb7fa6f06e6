package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getDisplayService

// Draws the member-management row of a book: its label, member count, owner name, phone and arrow.
@Composable
private fun ContactRow(
    book: Book,
    redColor: Color,
    itemTextColor: Color,
    subTextColor: Color,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // This row keeps its own interaction source because indication is null, so the background tint
    // is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp, top = 0.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "管理账本成员",
                color = itemTextColor,
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            // The first padding sits outside the red background as a gap from the label; the
            // second is inside it.
            Box(
                modifier = Modifier
                    .padding(start = 5.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(redColor)
                    .height(15.dp)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // Font padding is off and the line height equals the font size so the bold count
                // fits inside the 15dp badge without clipping.
                Text(
                    text = "${book.contactCount}人",
                    modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(10f).sp
                )
            }
        }
        // The weight gives this group all width left after the label, so the label never shrinks
        // and the owner info sits against the arrow.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 190dp cap, with one line and an ellipsis, keeps a long nickname or phone from
            // pushing into the label.
            Column(
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp)
                    .widthIn(max = 190.dp),
                horizontalAlignment = Alignment.End
            ) {
                // With no owner or no nickname, the prefix still shows followed by nothing.
                Text(
                    text = "账本创建人：${book.owner?.nickname.orEmpty()}",
                    color = subTextColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                // With no owner or no phone, this becomes an empty line that still takes its
                // height.
                Text(
                    text = book.owner?.phone.orEmpty(),
                    color = subTextColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }
            ArrowRight(subTextColor)
        }
    }
}
