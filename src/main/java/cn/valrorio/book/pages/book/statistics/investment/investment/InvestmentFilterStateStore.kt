/*
 * Keeps filter snapshots in one process-wide concurrent map, so callers can store, read and drop
 * state by string key.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import java.util.concurrent.ConcurrentHashMap

internal object InvestmentFilterStateStore {
    private val snapshots = ConcurrentHashMap<String, InvestmentFilterSnapshot>()

    /**
     * Yields null when no snapshot is stored under the key.
     */
    fun get(key: String): InvestmentFilterSnapshot? = snapshots[key]

    fun put(key: String, snapshot: InvestmentFilterSnapshot) {
        // Replaces any snapshot already stored under the same key.
        snapshots[key] = snapshot
    }

    fun remove(key: String) {
        snapshots.remove(key)
    }
}
