/*
 * Converts the configuration's screen width from dp to pixels by display density; for example,
 * 360dp at density 3 gives 1080px.
 */
package cn.valrorio.common.pages.common.image_preview

import android.content.Context
import android.content.res.Configuration

internal fun screenWidthPx(context: Context, configuration: Configuration): Float {
    val density = context.resources.displayMetrics.density
    return configuration.screenWidthDp * density
}
