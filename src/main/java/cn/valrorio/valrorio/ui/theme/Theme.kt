/*
 * Wraps content in a Material 3 theme whose colors follow the dark flag and whose text ignores the
 * user's font scale. The composable first builds a themed context through themedResourceContext
 * and then picks a color scheme. It then provides that context, plus a density with fontScale 1,
 * to everything below, so both resource lookups and Compose sp sizing see scale 1 and the chosen
 * night mode.
 */
package cn.valrorio.valrorio.ui.theme

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.ContextThemeWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun AppandroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val themedContext = themedResourceContext(context, darkTheme)
    val density = LocalDensity.current
    // Apply a stable 1f font scale.
    val appDensity = Density(density.density, 1f)

    val colorScheme = when {
        // Wallpaper-based dynamic colors exist only from Android 12 (S); on older versions, or
        // when dynamicColor is false, the fixed schemes are used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(themedContext) else dynamicLightColorScheme(themedContext)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    CompositionLocalProvider(
        LocalContext provides themedContext,
        LocalDensity provides appDensity
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}

private fun themedResourceContext(base: Context, darkTheme: Boolean): Context {
    // Copying the configuration leaves the base context's own configuration untouched.
    val configuration = Configuration(base.resources.configuration).apply {
        fontScale = 1f
        // Only the night bits are replaced: darkTheme true sets UI_MODE_NIGHT_YES and keeps the
        // other bits of the original uiMode, such as the UI_MODE_TYPE bits.
        uiMode = (if (darkTheme) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO) or
            (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
    }
    // A wrapper of the activity (not a context of its own), so that what is looked up through the context's chain
    // (the activity result registry of rememberLauncherForActivityResult, the host activity) is still found.
    return ContextThemeWrapper(base, 0).apply { applyOverrideConfiguration(configuration) }
}
