/*
 * Renders one Compose line for a daily cost or refund bill, pairing a bookkeeper picker on the
 * left with a date picker on the right, followed by a thin divider. Values are read from a
 * CostRefundDailyBillDetail, and taps are passed to the two callbacks, so the caller opens any
 * picker and updates the detail. Each half keeps its own interaction source and one-shot clicked
 * flag, which together hold a highlight briefly after a press. Text sizes go through
 * getDisplayService, so they follow its scaling.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.ApprFlow
import cn.valrorio.common.components.ApprTimeline
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

// Draws the bookkeeper row and the date row; each shows a short press highlight after a tap.
@Composable
internal fun SalePersonDateRow(
    detail: CostRefundDailyBillDetail,
    onBookkeeperClick: () -> Unit,
    onDateClick: () -> Unit,
    title: String = "${if (detail.isRefund()) "付款" else "收款"}人/日期"
) {
    val bookkeeperName = detail.bookkeeperName()
    // A blank date falls back to nowDate() for display only; the detail itself is not changed, so
    // the caller still sees a blank date.
    val date = detail.date.ifBlank { nowDate() }
    // The portrait decides whether the avatar is drawn and how wide the name may grow.
    val portrait = detail.bookkeeperInfo.portrait

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Remembered so the same source survives recomposition; a new source on each pass would
        // drop the pressed state.
        val detailInteractionSource = remember { MutableInteractionSource() }
        val detailPressed by detailInteractionSource.collectIsPressedAsState()
        // Covers quick taps. The pressed state can flip back before a frame shows it, so this flag
        // keeps the highlight visible on its own.
        var detailClicked by remember { mutableStateOf(false) }

        // Keyed on the flag, so the effect relaunches when the flag changes. When it is true, the
        // effect waits 100 ms and clears it; the relaunch after clearing does nothing. A second
        // tap inside that window leaves the key unchanged, so the timer does not restart.
        LaunchedEffect(detailClicked) {
            if (detailClicked) {
                delay(100L)
                detailClicked = false
            }
        }
        // Weight 1 gives this half all the width the date half does not use.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(33.dp)
                .background(
                    color = if (detailPressed || detailClicked) colorResource(R.color.color_pressed) else Color.Transparent,
                    shape = RoundedCornerShape(3.dp)
                )
                .clickable(
                    interactionSource = detailInteractionSource,
                    indication = null,
                    onClick = remember(onBookkeeperClick) {
                        {
                            // The remember is keyed on onBookkeeperClick, so a new callback from
                            // the caller is picked up while an unchanged one keeps the same
                            // onClick instance.
                            detailClicked = true
                            onBookkeeperClick()
                        }
                    }
                )
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14F).sp
            )
            // Pushes the avatar, name and icon to the right end of this half.
            Spacer(modifier = Modifier.weight(1f))
            // The avatar is drawn only for a non-blank portrait URL, using a 22 dp circular crop
            // with a 5 dp end padding.
            if (portrait.isNotBlank()) {
                AsyncImage(
                    model = portrait,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            // The name is grey when hasBookkeeperName() is false and dark otherwise. It stays on
            // one line with an ellipsis, capped at 60 dp beside an avatar and 75 dp without one,
            // so the avatar's 27 dp roughly replaces the lost 15 dp.
            Text(
                text = bookkeeperName,
                fontSize = getDisplayService().getFontSize(14F).sp,
                color = if (detail.hasBookkeeperName()) colorResource(R.color.color_333333) else colorResource(R.color.color_8B8B8B),
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(16F).sp,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = if (portrait.isNotBlank()) 60.dp else 75.dp)
            )
            Icon(
                symbol = "\uEAB5",
                iconSize = 14F,
                iconColor = colorResource(R.color.color_000000),
                modifier = Modifier.padding(end = 5.dp)
            )
        }
        // The date half repeats the same highlight mechanism with its own source and flag, so the
        // two halves highlight independently.
        val dateInteractionSource = remember { MutableInteractionSource() }
        val datePressed by dateInteractionSource.collectIsPressedAsState()
        var dateClicked by remember { mutableStateOf(false) }

        LaunchedEffect(dateClicked) {
            if (dateClicked) {
                delay(100L)
                dateClicked = false
            }
        }
        // With no weight, this half takes only its content width, and only its start corners are
        // rounded.
        Row(
            modifier = Modifier
                .height(33.dp)
                .background(
                    color = if (datePressed || dateClicked) colorResource(R.color.color_pressed) else Color.Transparent,
                    shape = RoundedCornerShape(
                        topStart = 3.dp,
                        topEnd = 0.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 3.dp
                    )
                )
                .clickable(
                    interactionSource = dateInteractionSource,
                    indication = null,
                    onClick = remember(onDateClick) {
                        {
                            // The flag is set before the callback runs, so the highlight starts on
                            // the same tap whatever the callback does.
                            dateClicked = true
                            onDateClick()
                        }
                    }
                )
                .padding(start = 5.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Wrapping is off and the text is limited to one line, but no overflow mode is set.
            Text(
                text = date,
                fontSize = getDisplayService().getFontSize(15F).sp,
                color = colorResource(R.color.color_333333),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = getDisplayService().getFontSize(17F).sp,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(end = 6.dp)
            )
            Icon(
                symbol = "\uEAB5",
                iconSize = 14F,
                iconColor = colorResource(R.color.color_000000)
            )
        }
    }
    // Emitted after the Row in the caller's layout scope, so it sits below the row only when the
    // parent stacks its children vertically.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_FFFFFF)
    )
}
