/*
 * Holds one snapshot for the whole process: save overwrites it, and get returns it only for a
 * matching bsId.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

internal object SubjectsPageStateCache {
    private var snapshot: SubjectsPageSnapshot? = null

    fun get(bsId: Long): SubjectsPageSnapshot? {
        val current = snapshot ?: return null
        return if (current.bsId == bsId) current else null
    }

    fun save(snapshot: SubjectsPageSnapshot) {
        this.snapshot = snapshot
    }

    fun clear() {
        snapshot = null
    }
}
