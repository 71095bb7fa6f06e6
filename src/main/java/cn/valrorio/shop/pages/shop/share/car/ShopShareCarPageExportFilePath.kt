/*
 * Exports poster CSS data to a file under the given prefix and returns its path, passing the
 * application context, so no Activity context is handed on.
 */
package cn.valrorio.shop.pages.shop.share.car

import android.content.Context

import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.exportPosterCssDataToFile

internal fun exportCarTemplateFilePath(
    context: Context,
    cssData: PosterCssData,
    filePrefix: String,
): String {
    return exportPosterCssDataToFile(context.applicationContext, cssData, filePrefix)
}
