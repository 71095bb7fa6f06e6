/*
 * Keeps at most one draft in memory; a later save replaces an earlier one.
 */
package cn.valrorio.finance.pages.bookset.add.add

internal object AddPageDraftCache {
    private var draft: AddPageDraft? = null

    fun save(value: AddPageDraft) {
        draft = value
    }

    /**
     * Returns the stored draft and empties the cache, so a second call returns null until the next
     * save.
     */
    fun consume(): AddPageDraft? =
        draft.also { draft = null }

    fun clear() {
        draft = null
    }
}
