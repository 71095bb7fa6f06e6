/*
 * Keeps page snapshots in memory, one per key, where a later save for the same key replaces the
 * earlier one; take removes the snapshot as it returns it, so each one is restored once.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

internal object MileagerecordPageStateCache {
    private val snapshots = mutableMapOf<String, MileagerecordPageSnapshot>()

    fun save(key: String, snapshot: MileagerecordPageSnapshot) {
        // Blank keys are ignored.
        if (key.isNotBlank()) snapshots[key] = snapshot
    }

    fun take(key: String): MileagerecordPageSnapshot? = snapshots.remove(key)

    fun clear(key: String) {
        snapshots.remove(key)
    }
}
