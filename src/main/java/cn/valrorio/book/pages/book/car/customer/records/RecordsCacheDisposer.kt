/*
 * Runs when the records page's effect is disposed, either keeping or dropping that page's cached
 * state.
 */
package cn.valrorio.book.pages.book.car.customer.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class RecordsCacheDisposer(
    private val cacheKey: String,
    private val latestSnapshot: State<RecordsPageSnapshot>,
) : DisposableEffectResult {
    override fun dispose() {
        // The latest snapshot is saved only when the cache key is not finishing; a finishing key
        // is cleared instead.
        val finishing = RecordsPageStateCache.isFinishing(cacheKey)
        if (!finishing) {
            RecordsPageStateCache.save(cacheKey, latestSnapshot.value)
        }
        if (finishing) {
            RecordsPageStateCache.clear(cacheKey)
        }
    }
}
