/*
 * Draws one sub-item row of a bill's cost: a payer or payee picker on the left, a date button on
 * the right, a thin divider, and a date picker dialog while it is open. Tapping the person area
 * passes the row index to onPayPersonClick. Tapping the date first calls onPayDatePick(index, "")
 * and opens the picker only if that returns true. A confirmed pick is normalized to zero-padded
 * year-month-day and sent through the same callback. The picker's visibility is one MutableState
 * shared by the open and cancel callbacks.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.delay

/**
 * The caller owns all data changes: this composable only reports the index, and each date, through
 * its callbacks and never edits item itself.
 */
@Composable
fun ChildPerson(
    item: BillCostSubItem = BillCostSubItem(),
    index: Int = 0,
    isRefund: Boolean = false,
    onPayPersonClick: (Int) -> Unit = {},
    onPayDatePick: (Int, String) -> Boolean = { _, _ -> true },
) {
    val stableItemKey = item.itemId
    // Keying on itemId and index gives a new, closed picker state when the row is reused for
    // another item or moves, so an open dialog does not carry over.
    val isShowPayDatePicker = remember(stableItemKey, index) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the text before the first space is shown, so a stored value with a trailing time
        // shows just its date part; an empty payDate gives an empty string.
        val rawDate = item.payDate.split(" ").firstOrNull().orEmpty()

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label switches between the payee wording for refunds and the payer wording
            // otherwise; the same flag picks the picker caption further down.
            ChildPersonSelector(
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp),
                title = if (isRefund) "收款人/日期" else "付款人/日期",
                item = item,
                index = index,
                onPayPersonClick = onPayPersonClick
            )

            ChildPersonDateSelector(
                dateText = rawDate,
                onClick = rememberOpenPayDatePicker(
                    onPayDatePick = onPayDatePick,
                    index = index,
                    isShowPayDatePicker = isShowPayDatePicker
                )
            )
        }

        // A half-dp divider drawn under the row, across its full width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_FFFFFF))
        )

        if (isShowPayDatePicker.value) {
            // The selectable years run from 1999 through next year, read from the device clock
            // each time the dialog recomposes.
            val maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1
            val currentDate = DateUtils.formatDate(Date())
            val pickerCaption = if (isRefund) "收款日期" else "付款日期"
            // Confirming does not reset isShowPayDatePicker here; only the cancel callback below
            // sets it to false.
            val rememberedOnConfirm = rememberPayDateConfirm(
                onPayDatePick = onPayDatePick,
                index = index
            )
            // Keyed on the state object, so the same lambda is reused across recompositions.
            val rememberedOnCancel = remember(isShowPayDatePicker) {
                {
                    isShowPayDatePicker.value = false
                }
            }
            DatePickerSingle(
                startYear = 1999,
                endYear = maxYear,
                initialDate = currentDate,
                onConfirm = rememberedOnConfirm,
                onCancel = rememberedOnCancel,
                tip = pickerCaption,
                dateFormat = "yyyy-MM-dd"
            )
        }
    }
}

// The picker only opens when the caller accepts the request (signalled by an empty date).
@Composable
private fun rememberOpenPayDatePicker(
    onPayDatePick: (Int, String) -> Boolean,
    index: Int,
    isShowPayDatePicker: MutableState<Boolean>
): () -> Unit {
    // The lambda is rebuilt only when the callback, index or state object changes, so the date
    // button keeps a stable onClick otherwise.
    return remember(onPayDatePick, index, isShowPayDatePicker) {
        {
            if (onPayDatePick(index, "")) {
                // Any open input keyboard is dismissed, both through the app-wide event and
                // directly, before the picker is shown.
                EventUtil.fire("keyboard.close.global", emptyMap<String, Any?>())
                Uni.hideKeyboard()
                isShowPayDatePicker.value = true
            }
        }
    }
}

@Composable
private fun rememberPayDateConfirm(
    onPayDatePick: (Int, String) -> Boolean,
    index: Int
): (DatePickerSingleResult) -> Unit {
    // The Boolean returned by onPayDatePick is ignored on confirm.
    return remember(onPayDatePick, index) {
        { result ->
            val normalizedDate = normalizeDateText(result.date)
            // An invalid pick normalizes to an empty string and is dropped, so confirming never
            // sends "", which the caller would read as a request to open the picker.
            if (normalizedDate.isNotBlank()) {
                onPayDatePick(index, normalizedDate)
            }
        }
    }
}

@Composable
private fun ChildPersonSelector(
    modifier: Modifier = Modifier,
    title: String,
    item: BillCostSubItem,
    index: Int,
    onPayPersonClick: (Int) -> Unit
) {
    // The avatar shows only when both name and portrait URL are non-blank; this also narrows the
    // name's width cap below.
    val hasPayerPortrait = hasPayerPortrait(item)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val tapFeedbackVisible = remember { mutableStateOf(false) }

    // Keeps the pressed highlight visible briefly after a tap.
    LaunchedEffect(tapFeedbackVisible.value) {
        // The effect restarts whenever the flag changes: setting it true on a tap starts a 100 ms
        // timer, and the reset to false relaunches the effect, which then does nothing.
        if (tapFeedbackVisible.value) {
            delay(100L)
            tapFeedbackVisible.value = false
        }
    }

    val displayName = item.payer.name
    val displayPortrait = item.payer.portrait
    // A blank name is drawn in the lighter grey, a filled one in dark text.
    val displayNameColor = if (displayName.isBlank()) {
        R.color.color_8B8B8B
    } else {
        R.color.color_333333
    }

    // The highlight covers a real press or the 100 ms after a tap; ripple indication is off, so
    // this background is the only tap feedback. Padding comes after clickable, so the padded start
    // area is tappable and highlighted too.
    Row(
        modifier = modifier
            .background(if (isPressed || tapFeedbackVisible.value) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    tapFeedbackVisible.value = true
                    onPayPersonClick(index)
                }
            )
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(14f).sp
        )

        // The spacer takes the free width, pushing the avatar, name and arrow to the end next to
        // the date button.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (hasPayerPortrait) {
                AsyncImage(
                    model = displayPortrait,
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .border(
                            width = 0.5.dp,
                            color = colorResource(R.color.color_DCDCDC),
                            shape = CircleShape
                        ),
                    contentScale = ContentScale.Crop
                )
            }

            // The cap is 55 dp with an avatar and 75 dp without, so longer names end in an
            // ellipsis on one unwrapped line.
            Text(
                text = displayName,
                modifier = Modifier.widthIn(
                    max = if (hasPayerPortrait) 55.dp else 75.dp
                ),
                color = colorResource(displayNameColor),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )

            Icon(
                symbol = "\ueab5",
                iconSize = 13f,
                iconColor = colorResource(R.color.color_8B8B8B)
            )
        }
    }
}

/**
 * Trimming makes whitespace-only names or portraits count as missing.
 */
private fun hasPayerPortrait(item: BillCostSubItem): Boolean {
    return item.payer.name.trim().isNotEmpty() && item.payer.portrait.trim().isNotEmpty()
}

@Composable
private fun ChildPersonDateSelector(
    dateText: String,
    onClick: () -> Unit
) {
    // Only the left corners are rounded, so the pressed background sits flush against the row's
    // right edge.
    val shape = RoundedCornerShape(topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val tapFeedbackVisible = remember { mutableStateOf(false) }

    // Keeps the pressed highlight visible briefly after a tap.
    LaunchedEffect(tapFeedbackVisible.value) {
        if (tapFeedbackVisible.value) {
            delay(100L)
            tapFeedbackVisible.value = false
        }
    }

    // Pressed feedback works as in the person selector, but the highlight is clipped to the
    // left-rounded shape.
    Row(
        modifier = Modifier
            .height(34.dp)
            .background(
                if (isPressed || tapFeedbackVisible.value) colorResource(R.color.color_pressed) else Color.Transparent,
                shape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    tapFeedbackVisible.value = true
                    onClick()
                }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // dateText is shown as given; an empty date leaves only the arrow icon visible.
        Text(
            text = dateText,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            lineHeight = displayService.getFontSize(17f).sp,
            modifier = Modifier.padding(start = 5.dp),
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1
        )

        // The end padding of 15 dp matches the person selector's start padding.
        Icon(
            symbol = "\ueab5",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp, end = 15.dp)
        )
    }
}

/**
 * The input is trimmed, slashes become dashes and anything after the first space is dropped, e.g.
 * a year with month 7 and day 9 written with slashes and a trailing time becomes year-07-09. Any
 * failed step returns an empty string, which callers treat as no date.
 */
private fun normalizeDateText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    val datePart = normalized.split(" ").firstOrNull().orEmpty()
    // A four-digit year and a one- or two-digit month and day are required; anything else, such as
    // a two-digit year, returns "".
    val match = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").matchEntire(datePart) ?: return ""
    val year = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return ""
    val month = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return ""
    val day = match.groupValues.getOrNull(3)?.toIntOrNull() ?: return ""
    // Month must be 1 to 12 and day 1 to 31; the day is not checked against the month's length.
    if (month !in 1..12 || day !in 1..31) {
        return ""
    }
    // The year is already four digits from the pattern, so padding changes only a one-digit month
    // or day, such as 7 to 07.
    return "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
}
