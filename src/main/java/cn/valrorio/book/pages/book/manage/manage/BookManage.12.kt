package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BooksetLink
import cn.valrorio.common.services.getDisplayService
import kotlin.Unit

// ─── 关联账套 ─────────────────────────────────────────────────────────

@Composable
private fun LinkBooksetRow(
    link: BooksetLink?,
    itemTextColor: Color,
    subTextColor: Color,
    navigationPressed: Boolean,
    onClick: () -> Unit,
) {
    // A dedicated interaction source lets the pressed state drive the background, since indication
    // is null and there is no ripple.
    val itemInteraction = remember { MutableInteractionSource() }
    val itemPressed by itemInteraction.collectIsPressedAsState()
    // The row is highlighted while it is pressed or while the caller passes navigationPressed as
    // true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(if (itemPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = itemInteraction,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 gives the label all spare width, pushing the value group to the end of the row.
        Text(
            text = "关联账套",
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = itemTextColor,
            modifier = Modifier.weight(1f)
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A link counts only when it is non-null with bsId > 0; a bsId of 0 or below shows
            // "未关联" with no link icon. Line 84 repeats the same test so the icon and the text
            // always agree.
            if (link != null && link.bsId > 0) {
                Image(
                    painter = painterResource(R.drawable.link),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 0.dp, top = 0.dp, end = 5.dp, bottom = 0.dp)
                        .size(17.5.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // Capped at 225dp and one line, so a long bookset name ends in an ellipsis instead of
            // wrapping.
            Text(
                text = if (link != null && link.bsId > 0) link.booksetName else "未关联",
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = subTextColor,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 0.dp)
                    .widthIn(max = 225.dp)
            )
            ArrowRight(subTextColor)
        }
    }
}

// ─── 右箭头 ───────────────────────────────────────────────────────

@Composable
private fun ArrowRight(color: Color) {
    Icon(
        name = "\ueac3",
        size = 14.dp,
        tint = color
    )
}

// ─── 危险操作按钮 ─────────────────────────────────────────────────────

@Composable
private fun DeleteBookButton(
    text: String,
    redColor: Color,
    cardBg: Color,
    onClick: () -> Unit
) {
    // Same pattern as the link row: the pressed state swaps the background, with no ripple.
    val itemInteraction = remember { MutableInteractionSource() }
    val pressed by itemInteraction.collectIsPressedAsState()
    // Padding comes before height, background and clickable, so the 15dp top and 100dp bottom gaps
    // sit outside the 50dp box; only that box changes colour when pressed and takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 15.dp, end = 0.dp, bottom = 100.dp)
            .height(50.dp)
            .background(if (pressed) colorResource(R.color.color_pressed) else cardBg)
            .clickable(
                interactionSource = itemInteraction,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = redColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
