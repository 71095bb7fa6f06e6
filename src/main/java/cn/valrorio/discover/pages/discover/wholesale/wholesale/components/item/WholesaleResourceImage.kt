/*
 * Loads an image resource by id as a Compose ImageBitmap using the application context.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

internal fun loadWholesaleResourceImage(context: Context, resId: Int): ImageBitmap {
    return loadWholesaleResourceBitmap(context.applicationContext, resId)
}
