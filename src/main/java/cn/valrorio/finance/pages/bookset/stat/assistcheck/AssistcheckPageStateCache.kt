/*
 * Keeps at most one snapshot in memory; save replaces it, clear drops it, and get returns it only
 * when its bsId matches the requested one, otherwise null.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

internal object AssistcheckPageStateCache {
    private var snapshot: AssistcheckPageSnapshot? = null

    fun get(bsId: Long): AssistcheckPageSnapshot? = snapshot.takeIf { it?.bsId == bsId }
    fun save(snapshot: AssistcheckPageSnapshot) { this.snapshot = snapshot }
    fun clear() { snapshot = null }
}
