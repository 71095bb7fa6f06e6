/*
 * Keeps page snapshots in a process-wide map by key; take returns a snapshot once and removes it,
 * so a later take yields null.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

internal object InsurancePolicyPageStateCache {
    private val snapshots = mutableMapOf<String, InsurancePolicyPageSnapshot>()

    fun save(key: String, snapshot: InsurancePolicyPageSnapshot) {
        // Blank keys are never stored.
        if (key.isNotBlank()) snapshots[key] = snapshot
    }

    fun take(key: String): InsurancePolicyPageSnapshot? = snapshots.remove(key)

    fun clear(key: String) {
        snapshots.remove(key)
    }
}
