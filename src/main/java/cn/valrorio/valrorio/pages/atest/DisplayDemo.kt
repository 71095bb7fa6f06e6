/*
 * Builds a demo settings page with one card of theme, language and font-scale controls and a
 * second card listing color resource swatches. Theme mode and font scale level are read from
 * displayService's state flows, so the buttons and slider only write to the service and the page
 * redraws when the service emits. The language choice is held in local remembered state instead.
 * DisplayDemoCard, DisplayChoiceButton and FontScaleButton wrap repeated styling. Every text size
 * on the page is passed through displayService.getFontSize, and the private lists at the end of
 * the file drive the option rows and swatches.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.ThemeMode
import cn.valrorio.common.services.displayService
import cn.valrorio.core.services.Language
import cn.valrorio.core.services.languageManager
import kotlin.math.roundToInt

@Composable
fun DisplayDemoPage(onBack: () -> Unit) {
    // Holds the raw stored value, not the enum. collectAsState recomposes on each emission, so a
    // setThemeMode call changes the highlighted chip without any local state.
    val themeModeValue by displayService.userThemeMode.collectAsState()
    val fontScaleLevel by displayService.fontScaleLevel.collectAsState()
    // The language is not observed from languageManager here. remember seeds the index once from
    // the current language, and afterwards only the chip clicks change it.
    var selectedLanguageIndex by remember {
        mutableIntStateOf(languageIndex(languageManager.getLanguage()))
    }
    // These resolve through colorResource against the current configuration, while the chip, chip
    // text and slider colors below are literal values that stay fixed.
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val cardBorder = colorResource(R.color.color_DCDCDC)
    val secondaryText = colorResource(R.color.color_606060)
    val primaryText = colorResource(R.color.color_000000)
    val dividerColor = colorResource(R.color.color_F0F0F0)
    val bodyText = colorResource(R.color.color_333333)
    val chipBackground = Color(0xFFF0F0F0)
    val chipText = Color(0xFF333333)
    val sliderColor = Color(0xFF007DFF)
    // Maps the raw value back to an enum entry. A value that matches no entry falls back to
    // SYSTEM, so the system chip is highlighted.
    val themeMode = ThemeMode.entries.firstOrNull { it.value == themeModeValue } ?: ThemeMode.SYSTEM
    // The clamp keeps the index valid for the three entries of fontScaleLevelNames and within the
    // slider range. For example, a stored level of 5 displays and behaves as 2, and -1 as 0.
    val fontScale = fontScaleLevel.coerceIn(0, 2)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground),
    ) {
        NavBar(title = "主题配置", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBackground)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DisplayDemoCard(
                backgroundColor = cardBackground,
                borderColor = cardBorder,
            ) {
                Text(
                    text = "这段文字在浅色模式下是深灰，深色模式下是浅灰。背景色和边框也会随主题变化。",
                    color = secondaryText,
                    fontSize = displayService.getFontSize(14f).sp,
                    lineHeight = displayService.getFontSize(20f).sp,
                    modifier = Modifier.padding(bottom = 15.dp),
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every chip except the last gets 8dp of end padding, which spaces the chips
                    // without a trailing gap. With three theme options, indexes 0 and 1 are
                    // padded.
                    themeOptions.forEachIndexed { index, option ->
                        val selected = themeMode == option.mode
                        DisplayChoiceButton(
                            title = option.title,
                            selected = selected,
                            inactiveBackgroundColor = chipBackground,
                            inactiveTextColor = chipText,
                            modifier = if (index < themeOptions.lastIndex) {
                                Modifier.padding(end = 8.dp)
                            } else {
                                Modifier
                            },
                        ) {
                            // Only the service is written here. The highlight moves when
                            // userThemeMode emits the new value.
                            displayService.setThemeMode(option.mode.value)
                        }
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chip index doubles as the selection value, so this list's order must
                    // match the mapping in languageIndex.
                    languageOptions.forEachIndexed { index, option ->
                        val selected = selectedLanguageIndex == index
                        DisplayChoiceButton(
                            title = option.title,
                            selected = selected,
                            inactiveBackgroundColor = chipBackground,
                            inactiveTextColor = chipText,
                            modifier = if (index < languageOptions.lastIndex) {
                                Modifier.padding(end = 8.dp)
                            } else {
                                Modifier
                            },
                        ) {
                            // Two updates are needed: languageManager changes the app language,
                            // and the local index moves the highlight, because nothing here
                            // re-reads the language.
                            languageManager.setLanguage(option.language)
                            selectedLanguageIndex = index
                        }
                    }
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "字体大小: ${fontScaleLevelNames[fontScale]}",
                        color = bodyText,
                        fontSize = displayService.getFontSize(14f).sp,
                        modifier = Modifier.padding(bottom = 5.dp),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FontScaleButton(
                            title = "A-",
                            inactiveBackgroundColor = chipBackground,
                            inactiveTextColor = chipText,
                        ) {
                            // Stops at the lowest level. fontScale is already clamped, so this is
                            // the only lower bound needed.
                            if (fontScale > 0) {
                                displayService.setFontScale(fontScale - 1)
                            }
                        }
                        // The thumb position comes from the service state. With steps = 1 over
                        // 0..2 the slider has three stops. A dragged position is rounded and
                        // clamped before it is stored, so 1.4 becomes 1 and 1.6 becomes 2.
                        Slider(
                            value = fontScale.toFloat(),
                            onValueChange = { value ->
                                displayService.setFontScale(value.roundToInt().coerceIn(0, 2))
                            },
                            valueRange = 0f..2f,
                            steps = 1,
                            colors = SliderDefaults.colors(
                                thumbColor = sliderColor,
                                activeTrackColor = sliderColor,
                            ),
                            modifier = Modifier.weight(1f),
                        )
                        FontScaleButton(
                            title = "A+",
                            inactiveBackgroundColor = chipBackground,
                            inactiveTextColor = chipText,
                        ) {
                            // Stops at the highest level, matching the slider's upper bound of 2.
                            if (fontScale < 2) {
                                displayService.setFontScale(fontScale + 1)
                            }
                        }
                    }
                }
            }

            DisplayDemoCard(
                backgroundColor = cardBackground,
                borderColor = cardBorder,
            ) {
                // The backslash escapes the dollar sign, so the literal "$r" is shown instead of a
                // string template.
                Text(
                    text = "颜色资源 (\$r)",
                    color = primaryText,
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 15.dp)
                        .border(0.dp, Color.Transparent),
                )
                // A 1dp full-width box filled with dividerColor serves as a divider line.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(dividerColor),
                )
                Spacer(modifier = Modifier.height(10.dp))
                demoColorItems.forEach { item ->
                    DisplayColorBlock(item)
                }
            }
            // The tall trailing spacer lets the scroll column move the last card well above the
            // bottom edge.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

/**
 * Modifier order matters here. The first padding makes an outer margin (none at the bottom), then
 * shadow, background and border share the same 12dp rounded shape, and the final padding insets
 * the content. Moving the background after the last padding would leave the inset area unfilled.
 */
@Composable
private fun DisplayDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(12.dp),
            )
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp),
            )
            .padding(15.dp),
    ) {
        content()
    }
}

/**
 * A selected chip always uses a fixed blue with white text, and unselected chips use the caller's
 * colors. The caller's modifier is applied first and the height is then fixed at 32dp, with no
 * vertical content padding.
 */
@Composable
private fun DisplayChoiceButton(
    title: String,
    selected: Boolean,
    inactiveBackgroundColor: Color,
    inactiveTextColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) Color(0xFF007DFF) else inactiveBackgroundColor,
            contentColor = if (selected) Color.White else inactiveTextColor,
        ),
        modifier = modifier.height(32.dp),
    ) {
        Text(
            text = title,
            fontSize = displayService.getFontSize(12f).sp,
        )
    }
}

/**
 * Has no selected state, so it always uses the inactive colors. It is a 35dp square with 18dp
 * corners, and zero content padding keeps the short label from being clipped.
 */
@Composable
private fun FontScaleButton(
    title: String,
    inactiveBackgroundColor: Color,
    inactiveTextColor: Color,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = inactiveBackgroundColor,
            contentColor = inactiveTextColor,
        ),
        modifier = Modifier.size(35.dp),
    ) {
        Text(
            text = title,
            fontSize = displayService.getFontSize(12f).sp,
        )
    }
}

/**
 * Draws one 30dp row per item. The 24dp square is filled from the item's resource, and its fixed
 * grey border keeps very light colors visible against the card. The label is the item name
 * prefixed with "#".
 */
@Composable
private fun DisplayColorBlock(item: DemoColorItem) {
    val textColor = colorResource(R.color.color_606060)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(colorResource(item.colorResId), RoundedCornerShape(4.dp))
                .border(1.dp, Color(0xFFDCDCDC), RoundedCornerShape(4.dp)),
        )
        Text(
            text = "#${item.name}",
            color = textColor,
            fontSize = displayService.getFontSize(11f).sp,
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

/**
 * Only the EN_US code maps to 1. Any other code, including ZH_CN or an unknown one, maps to 0,
 * which must stay aligned with the order of languageOptions.
 */
private fun languageIndex(languageCode: String): Int {
    return if (languageCode == Language.EN_US.code) 1 else 0
}

private data class ThemeOption(
    val title: String,
    val mode: ThemeMode,
)

private data class LanguageOption(
    val title: String,
    val language: Language,
)

private data class DemoColorItem(
    val name: String,
    val colorResId: Int,
)

/**
 * The order sets the chip order on screen. Selection compares each mode with the resolved
 * themeMode, not the list index.
 */
private val themeOptions = listOf(
    ThemeOption("跟随系统", ThemeMode.SYSTEM),
    ThemeOption("浅色模式", ThemeMode.LIGHT),
    ThemeOption("深色模式", ThemeMode.DARK),
)

/**
 * ZH_CN must stay at index 0 and EN_US at index 1 to agree with languageIndex.
 */
private val languageOptions = listOf(
    LanguageOption("中文", Language.ZH_CN),
    LanguageOption("English", Language.EN_US),
)

/**
 * Indexed by the clamped fontScale, so it needs exactly three entries to cover 0..2.
 */
private val fontScaleLevelNames = listOf("小", "标准", "大")

/**
 * The name is only a display label. Each swatch color comes from its resource id, so it shows
 * whatever that resource resolves to in the current configuration, which may differ from the
 * label.
 */
private val demoColorItems = listOf(
    DemoColorItem("000000", R.color.color_000000),
    DemoColorItem("111111", R.color.color_111111),
    DemoColorItem("272727", R.color.color_272727),
    DemoColorItem("333333", R.color.color_333333),
    DemoColorItem("454545", R.color.color_454545),
    DemoColorItem("606060", R.color.color_606060),
    DemoColorItem("8B8B8B", R.color.color_8B8B8B),
    DemoColorItem("A9A9A9", R.color.color_A9A9A9),
    DemoColorItem("C4C4C4", R.color.color_C4C4C4),
    DemoColorItem("DCDCDC", R.color.color_DCDCDC),
    DemoColorItem("F0F0F0", R.color.color_F0F0F0),
    DemoColorItem("FFFFFF", R.color.color_FFFFFF),
    DemoColorItem("FFF6F6", R.color.color_FFF6F6),
    DemoColorItem("Pressed", R.color.color_pressed),
)
