/*
 * Makes the same exportPoster call as saveLocalPath, passing this context, the logger, the book
 * and QR bitmap states, and returns its string result.
 */
package cn.valrorio.book.pages.book.manage.contacts.code

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

private suspend fun Context.shareLocalPath(
    logger: Logger,
    book: MutableState<InviteBookInfoState>,
    qrBitmap: MutableState<Bitmap?>
): String = exportPoster(this, logger, book, qrBitmap)
