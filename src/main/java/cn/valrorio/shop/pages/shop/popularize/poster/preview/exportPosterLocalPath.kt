/*
 * Wraps exportPosterToFile, passing the context, poster and code string through unchanged.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import android.content.Context

import cn.valrorio.common.models.ShopPosterItem

fun BuildExportPosterLocalPath(context: Context, posterDelegate: ShopPosterItem, codeSrcDelegate: String) =
    exportPosterToFile(context, posterDelegate, codeSrcDelegate)
