/*
 * Makes the same exportPoster call with the same four arguments as SaveLocalPath and returns its
 * string. It suspends, so it must be invoked from a coroutine.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.code

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class ShareLocalPath(
    private val context: Context,
    private val logger: Logger,
    private val bookset: MutableState<InviteBooksetInfo>,
    private val qrBitmap: MutableState<Bitmap?>
) {
    suspend operator fun invoke(): String = exportPoster(context, logger, bookset, qrBitmap)
}
