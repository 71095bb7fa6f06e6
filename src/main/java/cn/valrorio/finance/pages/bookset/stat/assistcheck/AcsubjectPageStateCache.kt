/*
 * Keeps at most one page snapshot in a process-wide object; each save overwrites the previous one,
 * so only the latest bsId can be read back.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

object AcsubjectPageStateCache {

    private var snapshot: AcsubjectPageSnapshot? = null

    /**
     * 按 bsId 得缓存快照；bsId 不匹配时返回 null
     */
    fun get(bsId: Long): AcsubjectPageSnapshot? {
        return snapshot?.takeIf { it.bsId == bsId }
    }

    fun save(snapshot: AcsubjectPageSnapshot) {
        this.snapshot = snapshot
    }

    fun clear() {
        snapshot = null
    }
}
