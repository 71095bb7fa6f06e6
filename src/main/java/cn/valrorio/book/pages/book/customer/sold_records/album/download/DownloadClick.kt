/*
 * Hands a download click straight to runDownload, passing the context, the image list state, the
 * downloading flag and both count holders unchanged, along with the back-callback state.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.download

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * As a suspend function it can only be called from a coroutine or another suspend function.
 */
private suspend fun downloadClick(
    context: Context,
    images: MutableState<List<DownloadImageItem>>,
    downloading: MutableState<Boolean>,
    doneCount: MutableIntState,
    totalCount: MutableIntState,
    latestOnBack: State<() -> Unit>
) {
    runDownload(context, images, downloading, doneCount, totalCount, latestOnBack)
}
