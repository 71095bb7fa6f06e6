/*
 * Keeps investment-create drafts in memory, one per key, and each save replaces the earlier draft
 * under that key.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

/** 投资创建页内存草稿入口。 */
object InvestmentCreateDraftStore {
    private val drafts = linkedMapOf<String, InvestmentCreateDraft>()

    /**
     * Removing while reading returns each saved draft once, so a later call with the same key gets
     * null.
     */
    fun consume(key: String): InvestmentCreateDraft? {
        return drafts.remove(key)
    }

    fun save(key: String, draft: InvestmentCreateDraft) {
        drafts[key] = draft
    }

    fun clear(key: String) {
        drafts.remove(key)
    }
}
