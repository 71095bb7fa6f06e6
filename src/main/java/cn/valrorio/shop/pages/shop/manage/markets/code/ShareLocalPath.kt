/*
 * Share entry point that, like saveLocalPath, hands everything to exportPoster and returns its
 * String result.
 */
package cn.valrorio.shop.pages.shop.manage.markets.code

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

// 分享图片
    suspend fun shareLocalPath(
        context: Context,
        log : Logger,
        shop : MutableState<Shop>,
        currentQRCodeBitmap : MutableState<Bitmap?>
    ): String {
        // This function does no sharing itself; it returns exportPoster's result as is.
        return exportPoster(context, log, shop, currentQRCodeBitmap)
    }
