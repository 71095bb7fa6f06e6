/*
 * Keeps create-page drafts in a process-wide in-memory map, keyed by string.
 */
package cn.valrorio.book.pages.book.customer.sold_records.create

internal object SoldCreatePageStateStore {
    private val drafts = mutableMapOf<String, SoldCreateDraft>()

    fun save(key: String, draft: SoldCreateDraft) {
        if (key.isBlank()) return
        drafts[key] = draft
    }

    /**
     * Removes on read, so a second consume for the same key returns null.
     */
    fun consume(key: String): SoldCreateDraft? {
        return drafts.remove(key)
    }

    fun clear(key: String) {
        drafts.remove(key)
    }
}
