/*
 * Keeps a Compose-observable cache of list items keyed by absolute position and filled page by
 * page through a fetch function supplied by the caller. The first page comes from initialize, or a
 * cached list comes from restoreCached, and either one sets the virtual count. After that,
 * loadPage fetches further pages. A generation counter drops any result that arrives after
 * beginFirstPage, invalidate or a local mutation. With useTotalPlaceholders, each page lands at
 * offset (pageIndex - 1) * pageSize and the count may exceed the loaded items; without it, pages
 * are appended in order and deduplicated by itemKey. Most mutations bump revision so observers can
 * recompose.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Virtual list cache that can reserve placeholder slots up to the reported total count. */
class SmoothPagedListDataSource<T>(
    val pageSize: Int = 10,
    val autoLoadSecondPageWhenFirstPageFits: Boolean = false,
    val useTotalPlaceholders: Boolean = true,
    private val itemKey: ((T) -> Any)? = null,
) {
    /**
     * Number of slots the list shows; in placeholder mode this can exceed the loaded items, and
     * itemAt returns null for any unfilled slot.
     */
    var virtualTotalCount by mutableIntStateOf(0)
        private set

    /**
     * Sparse in placeholder mode; fillSequentialPage rewrites it densely from index 0.
     */
    private val loadedItemsByIndex = mutableStateMapOf<Int, T>()

    var firstPageReady by mutableStateOf(false)
        private set

    var lastPage by mutableStateOf(false)
        private set

    var loading by mutableStateOf(false)
        private set

    var loadMoreFailed by mutableStateOf(false)
        private set

    var revision by mutableIntStateOf(0)
        private set

    /** Incremented each time a new first page is begun. */
    var pagerGeneration by mutableIntStateOf(0)
        private set

    var initialTotalCount by mutableIntStateOf(0)
        private set

    /**
     * Plain counter captured by loadPage when a request starts; a later increment makes that
     * request's result be discarded.
     */
    private var generation: Int = 0
    /**
     * Zero means the page count is unknown, which turns off the upper page bound in loadPage.
     */
    private var knownTotalPage: Int = 0
    private val loadedPages = mutableSetOf<Int>()
    /**
     * Maps each page to the generation that requested it, so a stale request does not block a new
     * one for the same page.
     */
    private val loadingPages = mutableMapOf<Int, Int>()
    private val failedPages = mutableSetOf<Int>()

    private val pageCache = mutableMapOf<Int, SmoothPagedListPage<T>>()
    /**
     * Flattened in page order by loadedItems; unlike loadedItemsByIndex it carries no placeholder
     * gaps.
     */
    private val compactPageItems = mutableMapOf<Int, List<T>>()

    fun totalCount(): Int = virtualTotalCount

    fun itemAt(index: Int): T? = loadedItemsByIndex[index]

    /**
     * Resets paging bookkeeping but leaves loadedItemsByIndex and virtualTotalCount, so old items
     * stay visible until initialize or restoreCached replaces them.
     */
    fun beginFirstPage() {
        generation += 1
        pagerGeneration += 1
        knownTotalPage = 0
        firstPageReady = false
        initialTotalCount = 0
        lastPage = false
        loadMoreFailed = false
        loadedPages.clear()
        loadingPages.clear()
        failedPages.clear()
        pageCache.clear()
        compactPageItems.clear()
        loading = false
        revision += 1
    }

    /**
     * Marks only page 1 as loaded and stores every item under it, even when the items span several
     * pages; firstPageReady stays false, so loadPage returns null until initialize runs.
     */
    fun restoreCached(items: List<T>) {
        beginFirstPage()
        loadedItemsByIndex.clear()
        items.forEachIndexed { index, item -> loadedItemsByIndex[index] = item }
        virtualTotalCount = items.size
        if (items.isNotEmpty()) loadedPages.add(1)
        pageCache.clear()
        compactPageItems.clear()
        if (items.isNotEmpty()) {
            compactPageItems[1] = items.toList()
        }
        revision += 1
    }

    fun initialize(page: SmoothPagedListPage<T>) {
        // Example with pageSize 10, total 95 and 10 items: virtualTotalCount becomes 95 with
        // placeholders and 10 without.
        initialTotalCount = page.total.coerceAtLeast(0)
        val knownTotal = resolveTotalCount(page)
        loadedItemsByIndex.clear()
        virtualTotalCount = if (useTotalPlaceholders) knownTotal else page.items.size
        page.items.forEachIndexed { index, item ->
            if (index < virtualTotalCount) {
                loadedItemsByIndex[index] = item
            }
        }
        loadedPages.clear()
        val firstCount = page.items.size
        // Ceiling division, so 25 items with pageSize 10 mark pages 1 to 3 as loaded; an empty
        // page still marks page 1.
        val loadedPageCount = (firstCount + pageSize - 1) / pageSize
        repeat(maxOf(1, loadedPageCount)) { loadedPages.add(it + 1) }
        loadingPages.clear()
        failedPages.clear()
        pageCache.clear()
        pageCache[1] = page
        compactPageItems.clear()
        page.items.chunked(pageSize).forEachIndexed { index, pageItems ->
            compactPageItems[index + 1] = pageItems
        }
        updateKnownTotalPage(page)
        firstPageReady = true
        // A knownTotalPage of 1 means the reported total fits in one page.
        lastPage = page.lastPage || knownTotalPage == 1
        loading = false
        loadMoreFailed = false
        revision += 1
    }

    /**
     * Drops in-flight requests by bumping generation while keeping the loaded items and pages.
     */
    fun invalidate() {
        generation += 1
        loadingPages.clear()
        loading = false
        revision += 1
    }

    fun isPageLoaded(pageIndex: Int): Boolean = loadedPages.contains(pageIndex)

    fun cachedPage(pageIndex: Int): SmoothPagedListPage<T>? = pageCache[pageIndex]

    /**
     * Fills a page fetched elsewhere into the random-access page cache.
     * Returns false when that page is already loaded.
     */
    fun acceptPagingPage(
        pageIndex: Int,
        page: SmoothPagedListPage<T>,
    ): Boolean {
        if (loadedPages.contains(pageIndex)) return false
        fillPage(pageIndex, page)
        return true
    }

    fun isPageFailed(pageIndex: Int): Boolean = failedPages.contains(pageIndex)

    fun firstFailedPage(): Int? = failedPages.minOrNull()

    /**
     * Walks up from page 1 while the next page is loaded; with {1, 2, 4} the result is 2, and
     * without page 1 it is 0.
     */
    fun highestContiguousLoadedPage(): Int {
        var page = 1
        while (loadedPages.contains(page + 1)) page += 1
        return if (loadedPages.contains(1)) page else 0
    }

    fun loadedItems(): List<T> = compactPageItems.toSortedMap().values.flatten()

    /**
     * Stops at the first unfilled slot, so a placeholder hole truncates the result.
     */
    fun contiguousLoadedItems(): List<T> = buildList {
        for (index in 0 until virtualTotalCount) {
            add(loadedItemsByIndex[index] ?: break)
        }
    }

    /**
     * Applies local mutations to the already-loaded window. A single insertion, a single removal
     * and key-preserving updates are supported; pages after an insertion or removal are invalidated.
     */
    fun synchronizeLoadedItems(
        items: List<T>,
        keyOf: (T) -> Any,
    ) {
        // With nothing counted, the given items are simply adopted as the whole list.
        if (virtualTotalCount == 0) {
            loadedItemsByIndex.clear()
            items.forEachIndexed { index, item -> loadedItemsByIndex[index] = item }
            virtualTotalCount = items.size
            rebuildCompactPageItems()
            revision += 1
            return
        }
        // Old items are compared positionally with items, so the caller must pass the loaded
        // window in index order.
        val oldIndices = loadedItemsByIndex.keys.sorted()
        val oldItems = oldIndices.mapNotNull { loadedItemsByIndex[it] }
        val oldKeys = oldItems.map(keyOf)
        val newKeys = items.map(keyOf)
        // Identical key sequences mean in-place updates only, and the counts and pages stay as
        // they are.
        if (oldKeys == newKeys) {
            oldIndices.forEachIndexed { offset, index -> loadedItemsByIndex[index] = items[offset] }
            rebuildCompactPageItems()
            revision += 1
            return
        }
        // Insertion example: old keys [a, b, c] at indices [0, 1, 2] and new keys [a, x, b, c]
        // give firstDifference 1 and slot 1, so b and c move to 2 and 3; a pure append finds no
        // difference and uses virtualTotalCount as the slot.
        if (items.size == oldItems.size + 1) {
            val firstDifference = newKeys.indices.firstOrNull { oldKeys.getOrNull(it) != newKeys[it] }
                ?: items.lastIndex
            val slot = oldIndices.getOrNull(firstDifference) ?: virtualTotalCount
            shiftLoadedItemsForInsert(slot)
            loadedItemsByIndex[slot] = items[firstDifference]
            virtualTotalCount += 1
            invalidatePagesAfterMutation(slot)
        } else if (items.size + 1 == oldItems.size) {
            // Removal mirrors the insertion case; a slot outside the current count leaves the list
            // unchanged.
            val firstDifference = oldKeys.indices.firstOrNull { newKeys.getOrNull(it) != oldKeys[it] }
                ?: oldItems.lastIndex
            val slot = oldIndices.getOrNull(firstDifference)
            if (slot != null && slot in 0 until virtualTotalCount) {
                shiftLoadedItemsForRemove(slot)
                virtualTotalCount = (virtualTotalCount - 1).coerceAtLeast(0)
                invalidatePagesAfterMutation(slot)
            }
        }
        // When the index count now matches items, values are copied over to pick up field changes;
        // after a larger size change the stored items keep their old values.
        val localIndices = loadedItemsByIndex.keys.sorted()
        if (localIndices.size == items.size) {
            localIndices.forEachIndexed { offset, index -> loadedItemsByIndex[index] = items[offset] }
        }
        rebuildCompactPageItems()
        revision += 1
    }

    suspend fun loadPage(
        pageIndex: Int,
        requestPage: suspend (Int) -> SmoothPagedListPage<T>?,
    ): SmoothPagedListPage<T>? {
        if (!firstPageReady || pageIndex <= 0) return null
        // Sequential mode stops after the last page, while placeholder mode may still fill holes
        // before the end.
        if (lastPage && !useTotalPlaceholders) return null
        val totalPages = knownTotalPage.takeIf { it > 0 }
        if (totalPages != null && pageIndex > totalPages) return null
        // Sequential mode only accepts the page directly after the contiguous loaded run.
        if (!useTotalPlaceholders && pageIndex != highestContiguousLoadedPage() + 1) return null
        if (pageIndex in loadedPages) return null

        val taskGeneration = generation
        // Rejects a duplicate request from the same generation and any failed page until retryPage
        // clears it.
        if (loadingPages[pageIndex] == taskGeneration || failedPages.contains(pageIndex)) return null

        loadingPages[pageIndex] = taskGeneration
        loading = true
        return try {
            val page = requestPage(pageIndex)
            // A stale result is discarded without marking the page failed; the finally block still
            // runs.
            if (taskGeneration != generation) return null
            if (page == null) {
                failedPages.add(pageIndex)
                loadMoreFailed = true
                revision += 1
                null
            } else {
                fillPage(pageIndex, page)
                page
            }
        } finally {
            // Removes the entry only if it still belongs to this task, because a newer generation
            // may have claimed the same page.
            if (loadingPages[pageIndex] == taskGeneration) {
                loadingPages.remove(pageIndex)
            }
            loading = loadingPages.isNotEmpty()
        }
    }

    /**
     * Lets loadPage request the page again.
     */
    fun retryPage(pageIndex: Int) {
        failedPages.remove(pageIndex)
        loadMoreFailed = failedPages.isNotEmpty()
        revision += 1
    }

    private fun fillPage(
        pageIndex: Int,
        page: SmoothPagedListPage<T>,
    ) {
        updateKnownTotalPage(page)
        // A last page with no total information fixes the page count at this index.
        if (page.lastPage && page.total <= 0 && page.totalPage <= 0) knownTotalPage = pageIndex
        if (!useTotalPlaceholders) {
            fillSequentialPage(pageIndex, page)
            return
        }

        val start = (pageIndex - 1) * pageSize
        val arrivedEnd = start + page.items.size
        val previousCount = virtualTotalCount
        // Example with pageSize 10, page 3 and 7 items: start is 20 and arrivedEnd is 27; total
        // 120 gives 120, a non-last page with previousCount 95 keeps 95, and a last page with no
        // total gives 27.
        val target = when {
            page.total >= arrivedEnd && page.total > 0 -> page.total
            !page.lastPage && arrivedEnd <= previousCount -> previousCount
            else -> arrivedEnd
        }
        resizeVirtualTotal(target)
        // Clears the page's slots first so a shorter page leaves no stale items behind.
        val safeEnd = minOf(virtualTotalCount, start + pageSize)
        for (index in start until safeEnd) loadedItemsByIndex.remove(index)
        page.items.forEachIndexed { offset, item ->
            val index = start + offset
            if (index in 0 until virtualTotalCount) loadedItemsByIndex[index] = item
        }
        loadedPages.add(pageIndex)
        pageCache[pageIndex] = page
        compactPageItems[pageIndex] = page.items.toList()
        failedPages.remove(pageIndex)
        loadMoreFailed = failedPages.isNotEmpty()

        if (page.lastPage) {
            lastPage = true
        } else if (knownTotalPage > 0 && pageIndex >= knownTotalPage) {
            lastPage = true
        }
        revision += 1
    }

    /**
     * Rebuilds from the sorted values, which closes any index gaps; an item whose itemKey matches
     * an existing one replaces it in place, and without itemKey every item is appended.
     */
    private fun fillSequentialPage(pageIndex: Int, page: SmoothPagedListPage<T>) {
        val ordered = loadedItemsByIndex.toSortedMap().values.toMutableList()
        val keyOf = itemKey
        page.items.forEach { item ->
            val existingIndex = if (keyOf == null) -1 else {
                val key = keyOf(item)
                ordered.indexOfFirst { keyOf(it) == key }
            }
            if (existingIndex >= 0) ordered[existingIndex] = item else ordered += item
        }
        loadedItemsByIndex.clear()
        ordered.forEachIndexed { index, item -> loadedItemsByIndex[index] = item }
        virtualTotalCount = ordered.size
        loadedPages.add(pageIndex)
        pageCache[pageIndex] = page
        compactPageItems.clear()
        ordered.chunked(pageSize).forEachIndexed { index, pageItems ->
            compactPageItems[index + 1] = pageItems
        }
        failedPages.remove(pageIndex)
        loadMoreFailed = failedPages.isNotEmpty()
        if (page.lastPage) {
            lastPage = true
        } else if (knownTotalPage > 0 && pageIndex >= knownTotalPage) {
            lastPage = true
        }
        revision += 1
    }

    /**
     * Shrinking removes items past the new count so no index exceeds virtualTotalCount.
     */
    private fun resizeVirtualTotal(targetCount: Int) {
        val normalized = targetCount.coerceAtLeast(0)
        if (normalized < virtualTotalCount) {
            loadedItemsByIndex.keys.filter { it >= normalized }.forEach { loadedItemsByIndex.remove(it) }
        }
        virtualTotalCount = normalized
    }

    /**
     * Example: total 0, 10 items, not the last page and totalPage 3 give max(10, 30) = 30; with no
     * totals at all, 10 items plus MIN_PLACEHOLDER_GAP give 50.
     */
    private fun resolveTotalCount(page: SmoothPagedListPage<T>): Int = when {
        page.total >= page.items.size && page.total > 0 -> page.total
        page.total == 0 && page.items.isEmpty() -> 0
        page.lastPage -> page.items.size
        page.totalPage > 0 -> maxOf(page.items.size, page.totalPage * pageSize)
        else -> page.items.size + MIN_PLACEHOLDER_GAP
    }

    /**
     * Example: total 95 with pageSize 10 gives 10 pages; with no information the previous value is
     * kept.
     */
    private fun updateKnownTotalPage(page: SmoothPagedListPage<T>) {
        knownTotalPage = when {
            page.total > 0 -> (page.total + pageSize - 1) / pageSize
            page.totalPage > 0 -> page.totalPage
            page.lastPage -> 1
            else -> knownTotalPage
        }
    }

    /**
     * Regroups by absolute position, so index 23 with pageSize 10 lands in page 3.
     */
    private fun rebuildCompactPageItems() {
        compactPageItems.clear()
        loadedItemsByIndex.toSortedMap().forEach { (index, item) ->
            val pageNumber = index / pageSize + 1
            compactPageItems[pageNumber] = (compactPageItems[pageNumber] ?: emptyList()) + item
        }
    }

    /**
     * Moves from the highest index down so that each write targets a slot that is already vacated.
     */
    private fun shiftLoadedItemsForInsert(slot: Int) {
        loadedItemsByIndex.keys.filter { it >= slot }.sortedDescending().forEach { index ->
            loadedItemsByIndex[index]?.let { loadedItemsByIndex[index + 1] = it }
            loadedItemsByIndex.remove(index)
        }
    }

    /**
     * Moves in ascending order after the slot is cleared, for the same reason.
     */
    private fun shiftLoadedItemsForRemove(slot: Int) {
        loadedItemsByIndex.remove(slot)
        loadedItemsByIndex.keys.filter { it > slot }.sorted().forEach { index ->
            loadedItemsByIndex[index]?.let { loadedItemsByIndex[index - 1] = it }
            loadedItemsByIndex.remove(index)
        }
    }

    /**
     * Forgets the affected page and every later one, but always keeps page 1; slot 5 with pageSize
     * 10 drops pages 2 and up, and lastPage is reset so those pages can load again.
     */
    private fun invalidatePagesAfterMutation(slot: Int) {
        generation += 1
        loadingPages.clear()
        loading = false
        val firstAffectedPage = slot / pageSize + 1
        loadedPages.removeAll { it >= firstAffectedPage.coerceAtLeast(2) }
        failedPages.clear()
        loadMoreFailed = false
        knownTotalPage = if (virtualTotalCount == 0) 0 else (virtualTotalCount + pageSize - 1) / pageSize
        lastPage = false
    }

    private companion object {
        const val MIN_PLACEHOLDER_GAP = 40
    }
}
