/*
 * Keeps a single in-memory car loan UI state tied to a trimmed price key, so the same key restores
 * the last saved state.
 */
package cn.valrorio.discover.pages.discover.car_loan

internal object CarLoanStateCache {
    private var cacheKey: String = ""
    private var cacheState: CarLoanUiState? = null

    fun buildKey(price: String, defaultPrice: String): String {
        // Trimming makes " 100 " and "100" with default "200" both yield "100|200".
        return "${price.trim()}|${defaultPrice.trim()}"
    }

    // Returns the cached state for this key, otherwise stores and returns the fallback.
    fun restore(key: String, fallback: CarLoanUiState): CarLoanUiState {
        // A different key misses, and restore then replaces the only entry with the fallback.
        val cached = cacheState.takeIf { cacheKey == key }
        return if (cached == null) {
            save(key, fallback)
            fallback
        } else {
            cached
        }
    }

    fun save(key: String, state: CarLoanUiState) {
        cacheKey = key
        cacheState = state
    }
}
