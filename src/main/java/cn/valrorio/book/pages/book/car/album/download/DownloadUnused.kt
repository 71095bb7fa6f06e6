/*
 * Wraps runDownload in a private suspend function that hands over the image list, downloading
 * flag, done and total counters, context and back-callback state as given, so it returns only when
 * runDownload does.
 */
package cn.valrorio.book.pages.book.car.album.download

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Suspends until runDownload returns, passing all state holders through unchanged.
 */
private suspend fun downloadClick(
    images: MutableState<List<DownloadImageItem>>,
    downloading: MutableState<Boolean>,
    doneCount: MutableIntState,
    totalCount: MutableIntState,
    context: Context,
    latestOnBack: State<() -> Unit>,
) {
    runDownload(images, downloading, doneCount, totalCount, context, latestOnBack)
}
