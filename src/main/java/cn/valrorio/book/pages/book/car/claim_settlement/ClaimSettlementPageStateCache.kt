/*
 * Keeps page snapshots in memory, keyed by string, for the whole process; each snapshot is handed
 * out once, because take removes it.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

object ClaimSettlementPageStateCache {
    private val snapshots = linkedMapOf<String, ClaimSettlementPageSnapshot>()

    fun save(key: String, snapshot: ClaimSettlementPageSnapshot) {
        // Blank keys are never stored, so a later take with one returns null.
        if (key.isBlank()) return
        snapshots[key] = snapshot
    }

    fun take(key: String): ClaimSettlementPageSnapshot? {
        return snapshots.remove(key)
    }

    fun clear(key: String) {
        // Unlike take, this discards the snapshot without returning it.
        snapshots.remove(key)
    }
}
