/*
 * Supplies one fixed typeface for share poster text, usable both as an Android Typeface and as a
 * Compose FontFamily. The font file and its regular and bold typefaces are resolved lazily on
 * first use and then reused. Both Compose font entries go through a blocking loader that returns
 * those cached typefaces.
 */
package cn.valrorio.shop.pages.shop.share.render

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import java.io.File

/**
 * Share posters use the first readable font file from a fixed list of
 * system CJK font paths.
 */
private const val NOTO_CJK_SC_TTC_INDEX = 2
/**
 * Each path is only checked for readability; a readable file that fails to load still falls back
 * to sans-serif in loadFixedTypeface.
 */
private val fixedFontFile: File? by lazy {
    listOf(
        "/system/fonts/NotoSansCJK-Regular.ttc",
        "/system/fonts/NotoSansSC-Regular.otf",
        "/system/fonts/HarmonyOSHans.ttf",
        "/system/fonts/DroidSansFallbackZH.ttf",
        "/system/fonts/DroidSansFallback.ttf",
    ).asSequence()
        .map(::File)
        .firstOrNull { it.canRead() }
}
private val fixedRegularTypeface: Typeface by lazy {
    fixedFontFile?.let { loadFixedTypeface(it) } ?: Typeface.create("sans-serif", Typeface.NORMAL)
}
private val fixedBoldTypeface: Typeface by lazy {
    // Derives the bold style from the regular typeface, so bold text uses the same chosen file.
    Typeface.create(fixedRegularTypeface, Typeface.BOLD)
}
internal val ShareTemplateFontFamily: FontFamily = FontFamily(
    ShareTemplateAndroidFont(FontWeight.Normal),
    ShareTemplateAndroidFont(FontWeight.Bold),
)

@Composable
internal fun ProvideShareTemplateFont(content: @Composable () -> Unit) {
    // Copies the current text style so only the font family changes for the content.
    ProvideTextStyle(
        value = LocalTextStyle.current.copy(fontFamily = ShareTemplateFontFamily),
        content = content,
    )
}

internal fun shareTemplateTypeface(bold: Boolean): Typeface = if (bold) {
    fixedBoldTypeface
} else {
    fixedRegularTypeface
}

private fun loadFixedTypeface(file: File): Typeface = runCatching {
    // Typeface.Builder and its collection index need API 26; older versions load with
    // createFromFile, which takes no index.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Typeface.Builder(file)
            .setTtcIndex(if (file.name == "NotoSansCJK-Regular.ttc") NOTO_CJK_SC_TTC_INDEX else 0)
            .build()
    } else {
        Typeface.createFromFile(file)
    }
}.getOrElse { Typeface.create("sans-serif", Typeface.NORMAL) }

private class ShareTemplateAndroidFont(
    override val weight: FontWeight,
) : AndroidFont(
    loadingStrategy = FontLoadingStrategy.Blocking,
    typefaceLoader = ShareTemplateTypefaceLoader,
) {
    override val style: FontStyle = FontStyle.Normal
}

private object ShareTemplateTypefaceLoader : AndroidFont.TypefaceLoader {
    /**
     * Weights from SemiBold (600) up get bold; Medium (500), for example, gets regular.
     */
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface =
        shareTemplateTypeface(bold = font.weight >= FontWeight.SemiBold)

    /**
     * Both fonts declare the Blocking strategy, so this asynchronous path throws an
     * IllegalStateException if it is ever reached.
     */
    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface =
        error("Share template font is loaded synchronously")
}
