package cn.valrorio.common.components

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.yield

private suspend fun notifyPageLoaded(
    pageIndex: Int,
    page: SmoothPagedListPage<*>,
    latestOnPageLoaded: State<(Int, SmoothPagedListPage<*>) -> Unit>,
) {
    // Wait for the next frame and yield before reporting the loaded page
    withFrameNanos { }
    // Yielding after the frame lets other queued coroutines run before the callback, which reads
    // the latest lambda from State.
    yield()
    latestOnPageLoaded.value(pageIndex, page)
}
