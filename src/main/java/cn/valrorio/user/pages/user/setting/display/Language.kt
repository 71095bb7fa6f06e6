/*
 * Shows a language picker screen. It reads the stored "userLanguage" value, normalizes it through
 * matchLanguage, and holds the selection in Compose state while the user taps rows. Nothing is
 * written until a header button is pressed. The right arrow stores the current selection and shows
 * a success toast, and the left arrow writes back the entry value; both then call onBack. Only the
 * four codes in LANGUAGE_OPTIONS can be selected.
 */
package cn.valrorio.user.pages.user.setting.display

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.IconSymbol
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.pages.user.UserCheckRow
import cn.valrorio.user.pages.user.UserSection
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.UserPageBackgroundColor

/**
 * List order sets row order. Each value must also be accepted by matchLanguage, otherwise a saved
 * choice would reopen as Simplified Chinese.
 */
private val LANGUAGE_OPTIONS = listOf(
    LanguageUiOption("简体中文", "zh-CN"),
    LanguageUiOption("繁體中文", "zh-Hant"),
    LanguageUiOption("English", "en-US"),
    LanguageUiOption("Русский", "ru"),
)

@Composable
fun UcenterSettingDisplayLanguagePage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    // Keyed on params, so the storage read and normalization run again only when params changes,
    // not on every recomposition. For example, a stored "fr" or "" becomes "zh-CN".
    val initial = remember(params) { matchLanguage(StorageUtil.getInstance().getSync("userLanguage", "").asTextValue()) }
    // Kept apart from initial so the back button can still restore the entry value after the user
    // has changed rows.
    val language = remember(params) { mutableStateOf(initial) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(UserPageBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(46.dp)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // initial holds the normalized code, so a stored "fr" is written back as "zh-CN".
            TextButton(
                onClick = {
                    // Leaving without confirming keeps the language that was stored on entry
                    StorageUtil.getInstance().put("userLanguage", initial)
                    onBack()
                },
                content = { Icon(symbol = IconSymbol.ArrowLeft, iconSize = displayService.getFontSize(18f), iconColor = Color.Black) }
            )
            // This spacer and the one after the title share the free width equally, which centers
            // the title between the two buttons.
            Spacer(Modifier.weight(1f))
            Text(
                "多语言",
                color = Color(0xFF272727),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.weight(1f))
            // Persists whatever row is selected, even if it equals the entry value, and shows the
            // toast before leaving.
            TextButton(
                onClick = {
                    StorageUtil.getInstance().put("userLanguage", language.value)
                    Uni.showSuccessToast("设置成功")
                    onBack()
                },
                content = { Icon(symbol = IconSymbol.ArrowRight, iconSize = displayService.getFontSize(18f), iconColor = Color(0xFF5A8DDE)) }
            )
        }

        UserSection(modifier = Modifier.padding(horizontal = 10.dp), cornerRadius = 10.dp) {
            // A row is checked when its value equals the state. Since matchLanguage only returns
            // codes in this list, exactly one row is checked. Tapping a row replaces the state and
            // recomposes every row, and dividers are drawn after all rows except the last.
            LANGUAGE_OPTIONS.forEachIndexed { index, item ->
                UserCheckRow(
                    title = item.name,
                    checked = language.value == item.value,
                    showDivider = index < LANGUAGE_OPTIONS.lastIndex,
                ) { language.value = item.value }
            }
        }
    }
}

// Unknown or empty stored values fall back to Simplified Chinese
private fun matchLanguage(raw: String): String = when (raw) {
    "zh-Hant", "ru", "en-US" -> raw
    else -> "zh-CN"
}
