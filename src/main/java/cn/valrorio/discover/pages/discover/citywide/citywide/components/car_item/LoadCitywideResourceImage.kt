/*
 * Loads a resource as an ImageBitmap by handing the application context to
 * loadCitywideResourceBitmap.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

internal fun loadCitywideResourceImage(context: Context, resId: Int): ImageBitmap {
    return loadCitywideResourceBitmap(context.applicationContext, resId)
}
