/*
 * Suspending callable that keeps a context, a logger and two Compose states, and on invoke passes
 * all four to exportPoster and returns its string. The state holders are passed rather than their
 * values, so exportPoster gets them as they stand when invoke runs.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.code

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class SaveLocalPath(
    private val context: Context,
    private val logger: Logger,
    private val bookset: MutableState<InviteBooksetInfo>,
    private val qrBitmap: MutableState<Bitmap?>
) {
    suspend operator fun invoke(): String = exportPoster(context, logger, bookset, qrBitmap)
}
