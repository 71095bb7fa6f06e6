/*
 * Renders a dark-mode settings screen with a card that toggles whether the theme follows the
 * system and, when it does not, a two-row list for choosing light or dark by hand. The screen
 * keeps its own copy of the theme mode in currentThemeMode. That copy is first read from
 * displayService and refreshed from app storage whenever params changes. It is also refreshed each
 * time userThemeMode emits. Every click goes through applyThemeMode, which updates the local copy
 * first and then displayService. Each click on the follow-system card bumps a counter, and an
 * effect keyed on that counter runs a short shrink animation on the switch.
 */
package cn.valrorio.user.pages.user.setting.display

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.ThemeMode
import cn.valrorio.user.R

import kotlinx.coroutines.delay

/**
 * params is the key for every remembered value and for the sync effect, so passing a different map
 * rebuilds local state and re-reads storage; onBack is only handed to NavBar.
 */
@Composable
fun UcenterSettingDisplayDarkmodePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Its value is used only as an effect key below, so each emission triggers a re-read of
    // displayService.themeMode.
    val userThemeMode = displayService.userThemeMode.collectAsState()

    // Drives isSystem, isLight and isDark below; it is recreated from displayService.themeMode
    // whenever params changes.
    val currentThemeMode = remember(params) {
        mutableStateOf(displayService.themeMode)
    }
    // Starts at 0 and is incremented on each card click; the effect keyed on it skips 0, so the
    // first composition plays no animation.
    val followSwitchAnimToken = remember(params) { mutableIntStateOf(0) }
    val followSwitchPressed = remember(params) { mutableStateOf(false) }
    // The pressed phase lasts 70 ms while the tween runs for 80 ms, so the scale turns back toward
    // 1 shortly before it would reach 0.95.
    val followSwitchScale by animateFloatAsState(
        targetValue = if (followSwitchPressed.value) 0.95f else 1f,
        animationSpec = tween(80),
        label = "darkmodeFollowSwitchScale",
    )

    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val textPrimary = colorResource(R.color.color_111111)
    val textSecondary = colorResource(R.color.color_454545)
    val textTertiary = colorResource(R.color.color_A9A9A9)
    val textHint = colorResource(R.color.color_8B8B8B)
    val divider = colorResource(R.color.color_F0F0F0)
    val orange = Color(0xFFC40000)

    // These are recomputed on every recomposition from currentThemeMode, so writing that state is
    // enough to switch which section shows.
    val isSystem = currentThemeMode.value == ThemeMode.SYSTEM
    val isLight = currentThemeMode.value == ThemeMode.LIGHT
    val isDark = currentThemeMode.value == ThemeMode.DARK
    // Runs on first composition and on each params change; syncThemeState loads storage into
    // displayService before copying its mode.
    LaunchedEffect(params) {
        syncThemeState(currentThemeMode)
    }
    // Keeps this screen in step when the user theme mode changes elsewhere; it reads
    // displayService.themeMode rather than the emitted value.
    LaunchedEffect(userThemeMode.value) {
        currentThemeMode.value = displayService.themeMode
    }
    // Briefly shrinks the follow-system switch after each click on the card.
    LaunchedEffect(followSwitchAnimToken.intValue) {
        // The initial token value of 0 means no click has happened yet.
        if (followSwitchAnimToken.intValue <= 0) return@LaunchedEffect
        followSwitchPressed.value = true
        delay(70)
        followSwitchPressed.value = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(pageBg),
        Arrangement.Top,
        Alignment.Start
    ) {
        NavBar(
            title = "深色模式",
            navBackgroundColor = cardBg,
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            onBackClick = onBack,
        )

        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBg)
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 12.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            // Turning follow-system off picks DARK or LIGHT to match displayService.isDarkMode, so
            // the visible theme stays the same at that moment; turning it on sets SYSTEM. Both
            // paths bump the token first so the switch animates either way.
            FollowSystemCard(
                titleColor = textPrimary,
                secondaryTextColor = textTertiary,
                cardBackgroundColor = cardBg,
                checked = isSystem,
                switchScale = followSwitchScale,
                onClick = {
                    if (isSystem) {
                        followSwitchAnimToken.intValue++
                        applyThemeMode(
                            currentThemeMode,
                            if (displayService.isDarkMode.value) ThemeMode.DARK else ThemeMode.LIGHT
                        )
                    } else {
                        followSwitchAnimToken.intValue++
                        applyThemeMode(currentThemeMode, ThemeMode.SYSTEM)
                    }
                },
            )

            // Because applyThemeMode writes currentThemeMode synchronously, this section appears
            // or disappears on the same recomposition as the switch flips.
            if (!isSystem) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .padding(start = 2.dp, top = 12.dp),
                    Arrangement.Start,
                    Alignment.CenterVertically,
                ) {
                    Text(
                        text = "手动选择",
                        color = textHint,
                        fontSize = displayService.getFontSize(12f).sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(cardBg),
                    Arrangement.Top,
                    Alignment.Start
                ) {
                    // A click on the row that is already selected does nothing, because
                    // applyThemeMode returns early when the mode is unchanged.
                    ThemeModeRow(
                        text = "普通模式",
                        selected = isLight,
                        textColor = textSecondary,
                        selectedColor = orange,
                        cardBackgroundColor = cardBg,
                        onClick = { applyThemeMode(currentThemeMode, ThemeMode.LIGHT) },
                    )
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp)
                            .height(1.dp)
                            .background(divider),
                    )
                    ThemeModeRow(
                        text = "深色模式",
                        selected = isDark,
                        textColor = textSecondary,
                        selectedColor = orange,
                        cardBackgroundColor = cardBg,
                        onClick = { applyThemeMode(currentThemeMode, ThemeMode.DARK) },
                    )
                }
            }
        }
    }
}

/**
 * The whole card is the click target; the switch inside has no handler of its own and only
 * reflects checked.
 */
@Composable
private fun FollowSystemCard(
    titleColor: Color,
    secondaryTextColor: Color,
    cardBackgroundColor: Color,
    checked: Boolean,
    switchScale: Float,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(84.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(cardBackgroundColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            Arrangement.Top,
            Alignment.Start
        ) {
            Text(
                text = "跟随系统",
                color = titleColor,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "开启后，将跟随系统打开或关闭深色模式",
                modifier = Modifier.padding(top = 6.dp),
                color = secondaryTextColor,
                fontSize = displayService.getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // graphicsLayer scales only the drawing, not the measured size, so the text column does
        // not shift while the press animation runs.
        DarkmodeSwitch(
            checked = checked,
            modifier = Modifier.graphicsLayer {
                scaleX = switchScale
                scaleY = switchScale
            },
        )
    }
}

/**
 * A selected row shows its text in selectedColor and bold with a check icon; an unselected row
 * uses textColor and medium weight with no icon.
 */
@Composable
private fun ThemeModeRow(
    text: String,
    selected: Boolean,
    textColor: Color,
    selectedColor: Color,
    cardBackgroundColor: Color,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(cardBackgroundColor)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, end = 20.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (selected) selectedColor else textColor,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (selected) {
            Image(
                painter = painterResource(R.drawable.check),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * The thumb offset follows from the sizes: the 44 dp track minus 2 dp padding on each side leaves
 * 40 dp, and 40 minus the 22 dp thumb gives the 18 dp travel. This puts the checked thumb flush
 * against the right padding.
 */
@Composable
private fun DarkmodeSwitch(
    checked: Boolean,
    modifier: Modifier = Modifier,
) {
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 18.dp else 0.dp,
        animationSpec = tween(160),
        label = "darkmodeSwitchThumb",
    )
    Box(
        modifier = modifier
            .width(44.dp)
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (checked) Color(0xFFC40000) else colorResource(R.color.color_C4C4C4))
            .padding(2.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 22 dp thumb fills the 26 dp height less 2 dp padding top and bottom, so it sits
        // vertically flush inside the track.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .size(22.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.color_FFFFFF)),
        )
    }
}

/**
 * Storage must be synced before the read, otherwise the local copy would take whatever mode
 * displayService held before the sync.
 */
private fun syncThemeState(currentThemeMode: MutableState<ThemeMode>) {
    displayService.syncFromAppStorage()
    currentThemeMode.value = displayService.themeMode
}

/**
 * The local state is written before the service call, so the UI switches immediately. The service
 * receives the mode's value field rather than the enum itself. The early return stops repeated
 * clicks on the current mode from calling setThemeMode again.
 */
private fun applyThemeMode(
    currentThemeMode: MutableState<ThemeMode>,
    mode: ThemeMode,
) {
    if (currentThemeMode.value == mode) return
    currentThemeMode.value = mode
    displayService.setThemeMode(mode.value)
}
