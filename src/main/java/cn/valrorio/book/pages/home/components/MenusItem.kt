/*
 * Renders one home-menu entry: an icon above a one-line label inside a clipped, tappable box, with
 * a red count badge in the top-end corner. The count comes from menusService. It is read again
 * when menuKey changes and whenever the book.menus.count.refresh event fires. A tap paints the
 * pressed background, waits two frames, then calls onTap, and taps are dropped until that call
 * returns. Two private helpers pick the label and the drawable, switching on the bigPic and
 * qFormat keys and on the dark-mode flag from displayService.
 */
package cn.valrorio.book.pages.home.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.menusService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.launch

@Composable
/**
 * 功能：表达首页菜单项，统一展示图标、标签与必要的状态信息。
 * 输入：lightIcon、darkIcon、label、menuKey、bigPicStatus、qFormatStatus、modifier、width、fillWidth等参数控制菜单项的图标、文本、状态与点击行为。
 * 输出：显示单个菜单项并在用户点击时触发对应页面动作。
 * 标签：UI组件
 */
fun MenusItem(
    @DrawableRes lightIcon: Int = R.drawable.menu_more,
    @DrawableRes darkIcon: Int = R.drawable.menu_more_dark,
    label: String = "",
    menuKey: String = "",
    bigPicStatus: Boolean = false,
    qFormatStatus: Boolean = false,
    modifier: Modifier = Modifier,
    width: Int = 36,
    fillWidth: Boolean = false,
    height: Int = 45,
    endContentPadding: Int = 0,
    squareEndCorners: Boolean = false,
    labelFontSize: Float = 11f,
    iconSize: Int = 20,
    onTap: () -> Unit = {},
) {
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scope = rememberCoroutineScope()
    // Keyed on menuKey, so a new key gets a fresh count instead of keeping the count of the
    // previous key; the initial read also runs for a blank key.
    var count by remember(menuKey) { mutableIntStateOf(menusService.getMenuCount(menuKey)) }
    var tapFeedback by remember { mutableStateOf(false) }
    val tapFeedbackSignal = remember { mutableIntStateOf(0) }
    var clickInProgress by remember { mutableStateOf(false) }

    // Reads the count again after composition for a non-blank key; a blank key keeps whatever the
    // initial read returned.
    LaunchedEffect(menuKey) {
        if (menuKey.isBlank()) return@LaunchedEffect
        count = menusService.getMenuCount(menuKey)
    }

    // Each tap increments the signal, which restarts this effect and cancels any pending delay, so
    // tapFeedback is cleared 100 ms after the latest tap; the starting value 0 is skipped so
    // nothing runs before the first tap.
    LaunchedEffect(tapFeedbackSignal.intValue) {
        if (tapFeedbackSignal.intValue <= 0) return@LaunchedEffect
        kotlinx.coroutines.delay(100L)
        tapFeedback = false
    }

    // The listener captures the current menuKey, so keying on it re-registers the listener
    // whenever the key changes; onDispose removes it by the returned id so old listeners don't
    // keep writing to this item's state.
    DisposableEffect(menuKey) {
        val listenerId = EventUtil.on("book.menus.count.refresh") {
            if (menuKey.isBlank()) return@on
            count = menusService.getMenuCount(menuKey)
        }
        onDispose {
            EventUtil.off("book.menus.count.refresh", listenerId)
        }
    }

    // The end padding is added to the width and then removed again inside the Column, so the icon
    // and label stay centred in the base width; for example, 36 + 8 gives a 44 dp box whose
    // content is centred in the first 36 dp.
    val resolvedWidthModifier = if (fillWidth) {
        Modifier.fillMaxWidth()
    } else {
        Modifier.width((width + endContentPadding).dp)
    }
    // Square end corners let this item sit flush against whatever follows it, while the start
    // corners stay rounded.
    val endCornerRadius = if (squareEndCorners) 0.dp else 3.dp
    val itemShape = RoundedCornerShape(
        topStart = 3.dp,
        topEnd = endCornerRadius,
        bottomEnd = endCornerRadius,
        bottomStart = 3.dp
    )

    Box(
        modifier = modifier
            .then(resolvedWidthModifier)
            .height(height.dp)
            .clip(itemShape)
            .background(
                if (isPressed || tapFeedback) colorResource(R.color.color_pressed)
                else Color.Transparent
            )
            .clickable(
                interactionSource = interactionSource,
                indication =  null
            ) {
                // While an earlier onTap is still pending, further taps are ignored, so a double
                // tap runs the action once.
                if (clickInProgress) return@clickable
                clickInProgress = true
                tapFeedback = true
                tapFeedbackSignal.intValue += 1
                // The two frame waits let the pressed colour from tapFeedback be drawn before
                // onTap runs; the finally block clears the guard even if onTap throws or the scope
                // is cancelled, so the item cannot stay locked.
                scope.launch {
                    try {
                        withFrameNanos { }
                        withFrameNanos { }
                        onTap()
                    } finally {
                        clickInProgress = false
                    }
                }
            },
        contentAlignment = Alignment.TopEnd,
    ) {
        // Uses the same width as the outer Box, and Arrangement.Bottom pins the icon and label to
        // the bottom of the fixed height.
        Column(
            modifier = Modifier
                .then(resolvedWidthModifier)
                .height(height.dp)
                .padding(end = endContentPadding.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The resolved label also serves as the content description, so screen readers hear
            // the same text as the visible label.
            Image(
                painter = painterResource(
                    id = resolveIcon(
                        menuKey = menuKey,
                        lightIcon = lightIcon,
                        darkIcon = darkIcon,
                        bigPicStatus = bigPicStatus,
                        isDarkMode = isDarkMode
                    )
                ),
                contentDescription = resolveDisplayLabel(
                    menuKey = menuKey,
                    label = label,
                    bigPicStatus = bigPicStatus,
                    qFormatStatus = qFormatStatus
                ),
                modifier = Modifier
                    .size(iconSize.dp),
                contentScale = ContentScale.Fit
            )
            // The font size goes through displayService.getFontSize, and the line height is 1.1
            // times the scaled size; long labels are cut with an ellipsis on a single line.
            Text(
                modifier = Modifier.padding(top = 2.dp),
                text = resolveDisplayLabel(
                    menuKey = menuKey,
                    label = label,
                    bigPicStatus = bigPicStatus,
                    qFormatStatus = qFormatStatus
                ),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(labelFontSize).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                lineHeight = (displayService.getFontSize(labelFontSize) * 1.1f).sp,
                maxLines = 1
            )
        }
        // The badge shows only for positive counts, offset 5 dp inward from the top-end corner,
        // with a minimum size of 16 dp so that one digit gives a round dot.
        if (count > 0) {
            // 红点
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-5).dp, y = 5.dp)
                    .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Red)
                    .padding(horizontal = 3.dp, vertical = 0.dp),
                contentAlignment = Alignment.Center
            ) {
                // Counts above 99 are capped in the text: 150 shows "99+", while 7 shows "7".
                Text(
                    text = if (count > 99) "99+" else "$count",
                    color = Color.White,
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (displayService.getFontSize(10f) * 1.1f).sp
                )
            }
        }
    }
}

/**
 * Only the qFormat and bigPic keys ignore the passed label and show text for their current toggle
 * state; any other key, including a blank one, returns label unchanged.
 */
private fun resolveDisplayLabel(
    menuKey: String,
    label: String,
    bigPicStatus: Boolean,
    qFormatStatus: Boolean
): String {
    return when (menuKey) {
        "qFormat" -> if (qFormatStatus) "万分位显示" else "千分位显示"
        "bigPic" -> if (bigPicStatus) "小图显示" else "大图显示"
        else -> label
    }
}

/**
 * For bigPic, the passed icons are ignored and one of four fixed drawables is chosen; every other
 * key just picks darkIcon or lightIcon by mode.
 */
@DrawableRes
private fun resolveIcon(
    menuKey: String,
    @DrawableRes lightIcon: Int,
    @DrawableRes darkIcon: Int,
    bigPicStatus: Boolean,
    isDarkMode: Boolean
): Int {
    return when (menuKey) {
        "bigPic" -> when {
            // Branch order matters: the combined case must be checked first. For example,
            // bigPicStatus true in dark mode gives menu_sm_dark, and bigPicStatus false in light
            // mode falls through to menu_big.
            bigPicStatus && isDarkMode -> R.drawable.menu_sm_dark
            bigPicStatus -> R.drawable.menu_sm
            isDarkMode -> R.drawable.menu_big_dark
            else -> R.drawable.menu_big
        }
        else -> {
            if (isDarkMode) darkIcon else lightIcon
        }
    }
}
