/*
 * Lays out a fixed-height row with a tappable person part and a tappable date part, both pushed to
 * the end. The person part is an optional round portrait, the name and a trailing icon. Before
 * layout, the date is measured at the base bold size. If it does not fit in the width left after
 * every fixed-width piece, the name and date fonts shrink by the same factor, and the name takes
 * whatever width remains and ellipsizes. With datePressedEdgeStyle, the date part draws its own
 * pressed highlight with no default indication and keeps it for 100 ms after a tap.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun PersonDateContent(
    name: String,
    portrait: String,
    dateText: String,
    onPersonClick: () -> Unit,
    onDateClick: () -> Unit,
    modifier: Modifier = Modifier,
    nameFontWeight: FontWeight = FontWeight.Bold,
    personStartPadding: Dp = 0.dp,
    personEndPadding: Dp = 0.dp,
    dateStartPadding: Dp = 0.dp,
    dateEndPadding: Dp = 0.dp,
    datePressedEdgeStyle: Boolean = false,
    contentHeight: Dp = 40.dp
) {
    // Base size in sp from the display service; every text size below is this value times
    // fontScale.
    val fontSize = getDisplayService().getFontSize(15f)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // This source is shared by the date clickable and the pressed-state reader below, so the
    // highlight follows presses on that exact clickable.
    val datePressedInteractionSource =
        remember { MutableInteractionSource() }
    val isDateTapPressed by datePressedInteractionSource
        .collectIsPressedWithQuickTapAsState()
    // The date click sets this flag, so a tap too short to show as pressed still gets a visible
    // highlight.
    var dateTapFeedbackVisible by
        remember { mutableStateOf(false) }
    // Keyed on the flag: when it turns true, the effect waits 100 ms and then clears it. Clearing
    // restarts the effect, which returns at once. A second tap while the flag is still true does
    // not change the key, so the running delay is not restarted.
    LaunchedEffect(dateTapFeedbackVisible) {
        if (!dateTapFeedbackVisible) return@LaunchedEffect
        delay(100L)
        dateTapFeedbackVisible = false
    }
    BoxWithConstraints(
        modifier = modifier
            .height(contentHeight)
    ) {
        // Scale factor that shrinks the texts when the date does not fit beside the fixed-width parts
        val fontScale = remember(
            maxWidth,
            dateText,
            portrait,
            fontSize,
            personStartPadding,
            personEndPadding,
            dateStartPadding,
            dateEndPadding
        ) {
            // Measured in the same bold style as the date Text, on one unwrapped line, so this is
            // the width the date would need at full size.
            val dateWidthPx = textMeasurer.measure(
                text = dateText,
                style = TextStyle(fontSize = fontSize.sp, fontWeight = FontWeight.Bold),
                softWrap = false,
                maxLines = 1
            ).size.width.toFloat()
            // Sums every fixed-width piece of the layout below: the four paddings, the person
            // row's 6 dp spacer and 14 dp icon, the date's 6 dp end padding and 14 dp icon, and
            // the 24 dp portrait plus its 5 dp padding when present. These numbers must change
            // together with those modifiers.
            val reservedWidthPx =
                with(density) {
                    (personStartPadding + personEndPadding +
                        dateStartPadding + dateEndPadding +
                        6.dp + 14.dp + 6.dp + 14.dp +
                        (if (portrait.isNotBlank()) 29.dp else 0.dp)).toPx()
                }
            // Keeps 2 dp of slack and clamps at zero, so a row narrower than the reserved pieces
            // gives the minimum scale instead of a negative one.
            val availableNameWidthPx =
                (with(density) { (maxWidth - 2.dp).toPx() } - reservedWidthPx).coerceAtLeast(0f)
            // Example at density 2 with maxWidth 200 dp, no portrait and zero paddings: reserved
            // is 40 dp = 80 px, and available is 396 − 80 = 316 px. A 400 px date then gets scale
            // 0.79. An empty date measures 0 and keeps scale 1, which avoids dividing by zero. The
            // 0.01 floor keeps the size positive.
            if (dateWidthPx <= 0f || availableNameWidthPx >= dateWidthPx) {
                1f
            } else {
                (availableNameWidthPx / dateWidthPx).coerceIn(0.01f, 1f)
            }
        }
        // The same factor applies to both the name and the date, so they stay the same size.
        val dynamicFontSize = fontSize * fontScale
        // The line height stays 2 sp above the scaled font size at every scale.
        val dynamicLineHeight = dynamicFontSize + 2f
        // End arrangement places both parts against the right edge when together they are narrower
        // than the row.
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // A weight with fill = false makes the unweighted date row measure first at its
            // natural width. This row then gets only the leftover width, and no more than its
            // content needs.
            Row(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .height(contentHeight)
                    .padding(start = personStartPadding, end = personEndPadding)
                    .clickable(onClick = onPersonClick),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A blank portrait string hides the image and also drops its 29 dp from the
                // reserved width.
                if (portrait.isNotBlank()) {
                    // Placeholder, error and fallback are the same drawable, so the default
                    // portrait shows while loading, on failure, or for a null result.
                    AsyncImage(
                        model = portrait,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .border(
                                width = 0.5.dp,
                                color = colorResource(R.color.color_DCDCDC),
                                shape = CircleShape
                            ),
                        contentScale = ContentScale.Crop,
                        placeholder = painterResource(R.drawable.portrait),
                        error = painterResource(R.drawable.portrait),
                        fallback = painterResource(R.drawable.portrait)
                    )
                }
                // The weight inside the person row lets the name shrink and ellipsize, while the
                // trailing icon keeps its full width.
                Text(
                    text = name,
                    fontSize = dynamicFontSize.sp,
                    lineHeight = dynamicLineHeight.sp,
                    fontWeight = nameFontWeight,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    color = colorResource(R.color.color_000000),
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f, fill = false)
                )
                // This 6 dp is part of the reserved width above.
                Spacer(modifier = Modifier.width(6.dp))
                Icon(
                    symbol = "\uEAB5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B)
                )
            }
            if (datePressedEdgeStyle) {
                // Background and clickable come before padding, so both the highlight and the
                // touch area include the padded space. Only the left corners are rounded.
                Row(
                    modifier = Modifier
                        .height(contentHeight)
                        .background(
                            color = if (isDateTapPressed || dateTapFeedbackVisible) {
                                // Shown while the press is active or during the 100 ms feedback
                                // window after a click.
                                colorResource(R.color.color_pressed)
                            } else {
                                Color.Transparent
                            },
                            shape = RoundedCornerShape(
                                topStart = 3.dp,
                                topEnd = 0.dp,
                                bottomEnd = 0.dp,
                                bottomStart = 3.dp
                            )
                        )
                        .clickable(
                            interactionSource = datePressedInteractionSource,
                            indication = null,
                            onClick = {
                                dateTapFeedbackVisible = true
                                onDateClick()
                            }
                        )
                        .padding(start = dateStartPadding, end = dateEndPadding),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Clip rather than ellipsis, because fontScale already sizes the date to fit;
                    // any remaining overflow is simply cut.
                    Text(
                        text = dateText,
                        fontSize = dynamicFontSize.sp,
                        lineHeight = dynamicLineHeight.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        color = colorResource(R.color.color_000000),
                        maxLines = 1,
                        modifier = Modifier.padding(end = 6.dp)
                    )
                    // The 14 dp icon and the 6 dp text padding above are counted in the reserved
                    // width.
                    Icon(
                        symbol = "\uEAB5",
                        iconSize = 14f,
                        iconColor = colorResource(R.color.color_8B8B8B)
                    )
                }
            } else {
                // Here padding comes before clickable, so the padded space lies outside the touch
                // area. This row uses the clickable's default indication instead of a custom
                // highlight.
                Row(
                    modifier = Modifier
                        .height(contentHeight)
                        .padding(start = dateStartPadding, end = dateEndPadding)
                        .clickable(onClick = onDateClick),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = dateText,
                        fontSize = dynamicFontSize.sp,
                        lineHeight = dynamicLineHeight.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        color = colorResource(R.color.color_000000),
                        maxLines = 1,
                        modifier = Modifier.padding(end = 6.dp)
                    )
                    // This icon matches the other date icon, so the reserved width holds in both
                    // styles.
                    Icon(
                        symbol = "\uEAB5",
                        iconSize = 14f,
                        iconColor = colorResource(R.color.color_8B8B8B)
                    )
                }
            }
        }
    }
}
