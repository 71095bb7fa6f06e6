/*
 * Keeps page requests in line with the viewport. Each emission maps the visible index range to
 * 1-based page slots. Once every visible page is loaded, it adds the one page ahead in the scroll
 * direction. It then cancels jobs for pages outside that set and launches jobs for pages still
 * missing. pageJobs and previousFirstVisibleSlot are mutable state that persists across emissions.
 * A job removes its map entry when it ends, but only if the entry still points to that job.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

private class SmoothPagedListPrefetchCollector<T : Any>(
    private val dataSource: SmoothPagedListDataSource<T>,
    private val previousFirstVisibleSlot: Ref.IntRef,
    private val safePageSize: Int,
    private val prefetchDistance: Int,
    private val pageJobs: MutableMap<Int, Job>,
    private val scope: CoroutineScope,
    private val latestRequestPage: State<suspend (Int) -> SmoothPagedListPage<T>?>,
    private val latestOnPageLoaded: State<(Int, SmoothPagedListPage<T>) -> Unit>
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val firstVisible = value.second
        val lastVisible = value.third
        if (!dataSource.firstPageReady || firstVisible < 0 || lastVisible < 0) return
        // Compares visible indices, not slots; a negative stored value counts as scrolling
        // forward.
        val scrollingForward = previousFirstVisibleSlot.element < 0 || firstVisible >= previousFirstVisibleSlot.element
        previousFirstVisibleSlot.element = firstVisible
        val totalCount = dataSource.totalCount()
        // With safePageSize 20, indices 0 to 19 are page 1 and index 45 is page 3.
        val firstVisibleSlot = firstVisible / safePageSize + 1
        val lastVisibleSlot = lastVisible / safePageSize + 1
        val currentPage = (if (scrollingForward) lastVisibleSlot else firstVisibleSlot)
        val requestedPages = (firstVisibleSlot..lastVisibleSlot).toList()
        val pagesToKeep = linkedSetOf(currentPage).apply {
            addAll(requestedPages)
            // Once every visible page is loaded, also keep the page ahead in the scroll direction
            if (requestedPages.all { dataSource.isPageLoaded(it) }) {
                // For example, scrolling forward with lastVisible 38, distance 10, total 100 and
                // size 20 gives 48/20+1 = page 3. The index is clamped to the last item, or to 0
                // when the list is empty.
                val fullPage = (
                    if (scrollingForward) {
                        (lastVisible + prefetchDistance).coerceAtMost((totalCount - 1).coerceAtLeast(0))
                    } else {
                        (firstVisible - prefetchDistance).coerceAtLeast(0)
                    }
                    ) / safePageSize + 1
                add(fullPage)
            }
        }
        pageJobs.entries.toList().forEach { entry ->
            val page = entry.key
            val pageJob = entry.value
            // The identity check leaves a newer job stored under the same page untouched.
            if (!pageJob.isActive || page !in pagesToKeep) {
                if (pageJob.isActive) {
                    pageJob.cancel()
                }
                if (pageJobs[page] === pageJob) pageJobs.remove(page)
            }
        }
        pagesToKeep.forEach { page ->
            if (page <= 1 || dataSource.isPageLoaded(page)) return@forEach
            val existingJob = pageJobs[page]
            if (existingJob?.isActive == true) return@forEach
            // Declared before launch so the coroutine body can compare the map entry with its own
            // job.
            lateinit var pageJob: Job
            // A lazy start lets the job be stored in pageJobs before it runs, so its finally block
            // finds and removes its own entry.
            pageJob = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    dataSource.loadPage(page, latestRequestPage.value)?.let { pageData ->
                        latestOnPageLoaded.value.invoke(page, pageData)
                    }
                } finally {
                    if (pageJobs[page] === pageJob) pageJobs.remove(page)
                }
            }
            pageJobs[page] = pageJob
            pageJob.start()
        }
    }
}
