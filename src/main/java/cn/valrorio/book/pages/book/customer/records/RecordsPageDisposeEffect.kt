/*
 * Runs when the records page leaves composition: a key the cache does not mark as finishing gets
 * its latest snapshot saved for later restore, while a finishing key has every cached entry
 * cleared.
 */
package cn.valrorio.book.pages.book.customer.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class RecordsPageDisposeEffect(
    private val cacheKey: String,
    private val latestSnapshot: State<RecordsPageSnapshot>,
) : DisposableEffectResult {
    override fun dispose() {
        // Read once, so exactly one of the save or clear branches runs.
        val isFinishing = RecordsPageStateCache.isFinishing(cacheKey)
        if (!isFinishing) {
            RecordsPageStateCache.save(cacheKey, latestSnapshot.value)
        }
        if (isFinishing) {
            RecordsPageStateCache.clear(cacheKey)
        }
    }
}
