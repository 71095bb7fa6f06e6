package cn.valrorio.finance.pages.bookset.stat.subjects.components

// ===================== 进程级缓存 =====================
//
// 以 (bsId, code) 作为 key：
// - key 不同（换科目/换账套）→ 返回 null
// - key 相同 → 返回上次保存的快照

/** 属性明细页快照缓存，只保存最近一次的快照。 */
internal object PropertyDetailPageStateCache {
    /**
     * Single slot: each save replaces the previous snapshot, so only the last saved (bsId, code)
     * pair can be restored.
     */
    private var snapshot: PropertyDetailPageSnapshot? = null

    fun get(bsId: Long, code: String): PropertyDetailPageSnapshot? {
        val s = snapshot ?: return null
        // A mismatch returns null but leaves the stored snapshot in place.
        if (s.bsId != bsId || s.code != code) return null
        return s
    }

    fun save(snapshot: PropertyDetailPageSnapshot) {
        this.snapshot = snapshot
    }

    fun clear() {
        snapshot = null
    }
}
