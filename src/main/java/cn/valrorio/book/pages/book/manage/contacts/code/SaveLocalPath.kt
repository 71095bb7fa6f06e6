/*
 * Suspending Context extension that passes this context, the logger, the book state and the QR
 * bitmap state to exportPoster and returns its string unchanged.
 */
package cn.valrorio.book.pages.book.manage.contacts.code

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

private suspend fun Context.saveLocalPath(
    logger: Logger,
    book: MutableState<InviteBookInfoState>,
    qrBitmap: MutableState<Bitmap?>
): String = exportPoster(this, logger, book, qrBitmap)
