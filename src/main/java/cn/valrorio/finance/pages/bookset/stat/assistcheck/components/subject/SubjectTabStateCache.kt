/*
 * Holds subject tab snapshots in memory, keyed by account set id and type text; save overwrites
 * the entry under the same key, and clear drops every entry for one account set.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

/** 科目页签状态缓存，按账套与类型区分。 */
internal object SubjectTabStateCache {
    private val snapshots = mutableMapOf<String, SubjectTabSnapshot>()

    fun get(bsId: Long, typeId: Any?): SubjectTabSnapshot? =
        snapshots[cacheKey(bsId, typeId)]

    fun save(snapshot: SubjectTabSnapshot) {
        snapshots[cacheKey(snapshot.bsId, snapshot.typeId)] = snapshot
    }

    fun clear(bsId: Long) {
        // The trailing colon keeps clearing set 1 from removing keys of set 12.
        snapshots.keys.removeAll { it.startsWith("$bsId:") }
    }

    private fun cacheKey(bsId: Long, typeId: Any?): String =
        "$bsId:${typeId.asDisplayText()}"
}
