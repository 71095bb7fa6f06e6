/*
 * Renders a display-settings screen with three rows. The first shows the current theme label and
 * opens the theme route. The second is a toggle that flips the split-layout flag in the display
 * service and shows a toast. The third opens the font-scale route. The user theme mode and the
 * split flag are collected from the display service as Compose state, while the theme label comes
 * from a local state that is re-read from the service's themeMode property. Both row composables
 * swap their background on press instead of drawing a ripple, and their text sizes come from the
 * service's getFontSize applied to fixed base sizes.
 */
package cn.valrorio.user.pages.user.setting.display

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.ThemeMode
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R

/**
 * Route strings handed to onNavigate, always with an empty parameter map.
 */
private const val DARK_ROUTE = "pages/user/setting/display/darkmode"
private const val FONT_ROUTE = "pages/user/setting/display/fontscale"

@Composable
fun UcenterSettingDisplayPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Collecting these flows makes the page recompose whenever the service emits a new theme mode
    // or split flag.
    val themeMode = getDisplayService().userThemeMode.collectAsState()
    val splitEnabled = getDisplayService().splitLayoutEnabled.collectAsState()
    // Keyed on params, so a new params map discards the old label state and starts again from the
    // service's current themeMode, before any storage sync has run.
    var themeModeState by remember(params) {
        mutableStateOf(getDisplayService().themeMode)
    }
    // Runs on first composition and whenever params changes. The sync must finish before themeMode
    // is read again, or the label would keep the value it had before the sync.
    LaunchedEffect(params) {
        getDisplayService().syncFromAppStorage()
        themeModeState = getDisplayService().themeMode
    }
    // The emitted flow value only acts as a trigger. The label is always re-read from the
    // themeMode property, so it matches what the first effect reads.
    LaunchedEffect(themeMode.value) {
        themeModeState = getDisplayService().themeMode
    }
    val colorF0 = colorResource(R.color.color_F0F0F0)
    val colorFFF = colorResource(R.color.color_FFFFFF)
    val color111 = colorResource(R.color.color_111111)
    val color8B8B = colorResource(R.color.color_8B8B8B)
    val colorPressed = colorResource(R.color.color_pressed)
    val color333 = colorResource(R.color.color_333333)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorF0),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "界面与显示",
            titleColor = color333,
            backIconColor = color333,
            navBackgroundColor = colorFFF,
            onBackClick = onBack
        )
        // weight(1f) gives this column all the height left below the nav bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorF0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DisplaySettingRow(
                    title = "深色模式",
                titleColor = color111,
                valueColor = color8B8B,
                rowBackgroundColor = colorFFF,
                pressedColor = colorPressed,
                modifier = Modifier.padding(top = 5.dp),
                value = resolveThemeText(themeModeState),
                onClick = { onNavigate(DARK_ROUTE, emptyMap()) }
            )
            // Comparing with true means a null flag, if the flow carries one, shows as off. The
            // click handler keeps no local copy: the toast text uses the value returned by the
            // toggle, and the switch image changes only once splitEnabled emits.
            DisplaySwitchRow(
                title = "自动分屏",
                checked = splitEnabled.value == true,
                titleColor = color111,
                rowBackgroundColor = colorFFF,
                pressedColor = colorPressed,
                modifier = Modifier.padding(top = 5.dp),
                onClick = {
                    val open = getDisplayService().toggleSplitLayoutEnabled()
                    Uni.showSuccessToast(if (open) "开启自动分屏" else "关闭自动分屏")
                }
            )
            // No value is passed, so the default empty string hides the value text and only the
            // trailing icon is drawn.
            DisplaySettingRow(
                title = "字体大小",
                titleColor = color111,
                valueColor = color8B8B,
                rowBackgroundColor = colorFFF,
                pressedColor = colorPressed,
                modifier = Modifier.padding(top = 5.dp),
                onClick = { onNavigate(FONT_ROUTE, emptyMap()) }
            )
        }
    }
}

@Composable
private fun DisplaySwitchRow(
    title: String,
    checked: Boolean,
    titleColor: androidx.compose.ui.graphics.Color,
    rowBackgroundColor: androidx.compose.ui.graphics.Color,
    pressedColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Because indication is null, there is no ripple. Press feedback comes only from swapping the
    // background between rowBackgroundColor and pressedColor while this source reports a press.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    val rowBg = if (isPressed) pressedColor else rowBackgroundColor
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(rowBg)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title is capped at one line with an ellipsis, so a long title cannot push the toggle
        // out of the fixed 55 dp row.
        Text(
            text = title,
            color = titleColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The weighted spacer takes all the free width, which pins the toggle image to the row's
        // end.
        Spacer(modifier = Modifier.weight(1f))
        // The drawable is picked from checked alone; with no content description, screen readers
        // get no on or off state from this image.
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.setting_toggle_on else R.drawable.setting_toggle_off
            ),
            contentDescription = null,
            modifier = Modifier
                .width(44.dp)
                .height(26.dp)
        )
    }
}

@Composable
private fun DisplaySettingRow(
    title: String,
    titleColor: androidx.compose.ui.graphics.Color,
    valueColor: androidx.compose.ui.graphics.Color,
    rowBackgroundColor: androidx.compose.ui.graphics.Color,
    pressedColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    value: String = "",
    onClick: () -> Unit
) {
    // Uses the same press-to-recolor scheme as the switch row, with its own interaction source, so
    // each row highlights on its own.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    val rowBg = if (isPressed) pressedColor else rowBackgroundColor
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(rowBg)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = titleColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.weight(1f))
        // isNotBlank also hides a value that is only whitespace, and the 8 dp end padding appears
        // only when the value text is drawn.
        if (value.isNotBlank()) {
            Text(
                text = value,
                color = valueColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.padding(end = 8.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End
            )
        }
        // The trailing icon is drawn on every row, whether or not a value is shown, and it uses
        // valueColor at size 14.
        Icon(symbol = "\uEAC3", iconSize = 14f, iconColor = valueColor)
    }

}

/**
 * The when has no else branch, so it compiles only while it covers every ThemeMode case. Any new
 * mode needs its own label added here.
 */
private fun resolveThemeText(mode: ThemeMode): String {
    return when (mode) {
        ThemeMode.LIGHT -> "普通模式"
        ThemeMode.DARK -> "深色模式"
        ThemeMode.SYSTEM -> "跟随系统"
    }
}
