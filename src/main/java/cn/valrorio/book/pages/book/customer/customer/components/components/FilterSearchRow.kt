/*
 * Builds the header row of a list: an optional follow-person trigger, an optional filter trigger,
 * then a search bar that takes the remaining width. FilterSearchRow keeps no state of its own. It
 * converts the Number size parameters to Float, picks one arrow painter for both triggers, and
 * forwards every tap, text edit, submit and blur to the caller's callbacks. Each trigger is a
 * private FilterTrigger with its own pressed state and a short tap flash, so its background turns
 * to the pressed color while held and for 100 ms after a click.
 */
package cn.valrorio.book.pages.book.customer.customer.components.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService

import coil.compose.AsyncImage

import kotlinx.coroutines.delay

/**
 * 列表顶部：跟进人 + 筛选 + 搜索。
 */
@Composable
fun FilterSearchRow(
    showFollowPerson: Boolean = true,
    showFilter: Boolean = true,
    followPersonText: String = "",
    showPortrait: Boolean = false,
    portraitUrl: String = "",
    followPersonMaxWidth: Number = 85,
    fontSize: Number = 14,
    triggerHeight: Number = 30,
    arrowPainter: Painter? = null,
    searchIconPainter: Painter? = null,
    keyword: String = "",
    rowJustifyContent: Arrangement.Horizontal = Arrangement.Start,
    /** 跟进人按钮左侧内边距；大于 0 时仅右侧圆角，且不加外侧左边距。 */
    followPersonStartEdgeInset: Dp = 0.dp,
    modifier: Modifier = Modifier,
    onFollowPersonPick: () -> Unit = {},
    onFilter: () -> Unit = {},
    onKeywordChange: (String) -> Unit = {},
    onSearchConfirm: () -> Unit = {},
    onSearchBlur: () -> Unit = {},
) {
    // A caller-supplied arrow takes precedence; otherwise the bundled down arrow is loaded, and
    // this one painter is shared by both triggers.
    val arrow = arrowPainter ?: painterResource(R.drawable.book_down)

    // The row is fixed at 40 dp and centers its children vertically, so with the default
    // triggerHeight of 30 each trigger has 5 dp above and below it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = rowJustifyContent,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showFollowPerson) {
            // With a positive start inset, the trigger gets no outer start padding and the inset
            // moves inside the clickable area. For example, a 12 dp inset gives 12 dp of tappable
            // space before the text and square left corners. With 0 dp, the trigger sits 8 dp from
            // the row edge with all corners rounded.
            FilterTrigger(
                text = followPersonText,
                fontSize = fontSize.toFloat(),
                triggerHeight = triggerHeight.toFloat(),
                maxTextWidth = followPersonMaxWidth.toFloat(),
                showPortrait = showPortrait,
                portraitUrl = portraitUrl,
                arrowPainter = arrow,
                modifier = if (followPersonStartEdgeInset > 0.dp) Modifier else Modifier.padding(start = 8.dp),
                startEdgeContentInset = followPersonStartEdgeInset,
                onClick = onFollowPersonPick,
            )
        }
        if (showFilter) {
            // The filter trigger has a fixed label, no portrait and no width cap of its own, plus
            // tighter 3 dp corners and 5 dp side padding.
            FilterTrigger(
                modifier = Modifier.padding(start = 15.dp),
                text = "筛选",
                fontSize = fontSize.toFloat(),
                triggerHeight = triggerHeight.toFloat(),
                maxTextWidth = null,
                showPortrait = false,
                portraitUrl = "",
                arrowPainter = arrow,
                cornerRadius = 3.dp,
                horizontalContentPadding = 5.dp,
                onClick = onFilter,
            )
        }
        // weight(1f) gives the search bar whatever width the triggers leave. The text comes in
        // through keyword and edits go out through onKeywordChange; this row holds no copy of it.
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            placeholder = "搜索",
            text = keyword,
            onTextChange = onKeywordChange,
            enterKeyType = ImeAction.Search,
            onTextSubmit = { onSearchConfirm() },
            onTextBlur = { onSearchBlur() },
            iconPainter = searchIconPainter,
        )
    }
}

/**
 * Draws one tap target: an optional round portrait, a single-line label and a 10 dp arrow. A null
 * maxTextWidth leaves the label uncapped, and a positive startEdgeContentInset overrides both the
 * start padding and the corner shape.
 */
@Composable
private fun FilterTrigger(
    text: String,
    fontSize: Float,
    triggerHeight: Float,
    maxTextWidth: Float?,
    showPortrait: Boolean,
    portraitUrl: String,
    arrowPainter: Painter,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 4.dp,
    horizontalContentPadding: Dp = 8.dp,
    startEdgeContentInset: Dp = 0.dp,
    onClick: () -> Unit,
) {
    // A positive inset rounds only the right corners, at a fixed 3 dp that ignores cornerRadius;
    // otherwise all four corners use cornerRadius.
    val shape =
        if (startEdgeContentInset > 0.dp) {
            RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp)
        } else {
            RoundedCornerShape(cornerRadius)
        }
    // The same source is handed to clickable below, so isPressed follows the finger while it is
    // down.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // 点击后短暂保持按下底色
    var pageTabIconTapFlash by remember { mutableStateOf(false) }
    // The effect is keyed on the flag. A click sets it true, which restarts this effect; it waits
    // 100 ms, then clears the flag. The restart on false does nothing, so the pressed color lasts
    // at least 100 ms even after a very short press.
    LaunchedEffect(pageTabIconTapFlash) {
        if (pageTabIconTapFlash) {
            delay(100)
            pageTabIconTapFlash = false
        }
    }
    // The background is white only when both the press and the flash are off.
    val bgColorId =
        if (!isPressed && !pageTabIconTapFlash) {
            R.color.color_FFFFFF
        } else {
            R.color.color_pressed
        }
    // clip precedes background so the color is painted inside the rounded shape.
    val triggerShellModifier =
        modifier
            .height(triggerHeight.dp)
            .clip(shape)
            .background(colorResource(bgColorId))
    // Padding comes after clickable, so it lies inside the tap area. indication = null removes the
    // default ripple, leaving the color swap as the only feedback. The flash flag is set before
    // onClick runs.
    val interactiveModifier =
        triggerShellModifier
            .clickable(interactionSource = interactionSource, indication = null) {
                pageTabIconTapFlash = true
                onClick()
            }
            .padding(
                start = if (startEdgeContentInset > 0.dp) startEdgeContentInset else horizontalContentPadding,
                end = horizontalContentPadding,
            )
    Row(
        modifier = interactiveModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank URL hides the portrait entirely rather than showing the default image.
        if (showPortrait && portraitUrl.isNotBlank()) {
            val placeholder = painterResource(R.drawable.default_img)
            val fallback = painterResource(R.drawable.default_img)
            // The same default image appears while loading and if the load fails; Crop fills the
            // 18 dp circle.
            AsyncImage(
                model = portraitUrl,
                contentDescription = null,
                modifier =
                    Modifier
                        .padding(end = 5.dp)
                        .size(18.dp)
                        .clip(CircleShape),
                placeholder = placeholder,
                error = fallback,
                contentScale = ContentScale.Crop,
            )
        }
        // The label is limited to one line with an ellipsis, so with the follow-person default of
        // 85 the text is cut at 85 dp. The size is passed through displayService before being
        // turned into sp.
        Text(
            text = text,
            modifier = if (maxTextWidth != null) Modifier.widthIn(max = maxTextWidth.dp) else Modifier,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(fontSize).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The arrow keeps a fixed 10 dp size, 4 dp after the text, whatever fontSize is.
        Image(
            painter = arrowPainter,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp)
                .size(10.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
