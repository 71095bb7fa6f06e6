/*
 * Saves a poster by handing every argument to exportPoster and returning its String.
 */
package cn.valrorio.shop.pages.shop.manage.markets.code

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

// 保存到本地
suspend fun saveLocalPath(
    context: Context,
    log: Logger,
    shop : MutableState<Shop>,
    currentQRCodeBitmap: MutableState<Bitmap?>
): String {
    // Being suspend, this must be called from a coroutine; the states pass through unchanged.
    return exportPoster(context,log,shop, currentQRCodeBitmap)

}
