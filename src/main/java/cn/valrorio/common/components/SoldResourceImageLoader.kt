/*
 * Loads a resource bitmap by passing the application context to loadSoldResourceBitmap.
 */
package cn.valrorio.common.components

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun loadSoldResource(context: Context, resId: Int): ImageBitmap? {
    return loadSoldResourceBitmap(context.applicationContext, resId)
}
