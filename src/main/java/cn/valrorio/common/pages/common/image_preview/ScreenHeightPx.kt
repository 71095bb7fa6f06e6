/*
 * Converts the configuration's screen height from dp to pixels by display density; for example,
 * 800dp at density 2.5 gives 2000px.
 */
package cn.valrorio.common.pages.common.image_preview

import android.content.Context
import android.content.res.Configuration

internal fun screenHeightPx(context: Context, configuration: Configuration): Float {
    val density = context.resources.displayMetrics.density
    return configuration.screenHeightDp * density
}
