package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * Returned from a DisposableEffect so the voucher event listeners are removed once the effect
 * leaves composition, and the page's draft with them: the next add page would open with it.
 */
internal class AddPageContentOffHandler(
    private val summaryId: String,
    private val subjectId: String,
    private val fileId: String,
    private val templateId: String
) : DisposableEffectResult {
    /**
     * Each id must be the one used when registering its event, otherwise that listener stays
     * attached.
     */
    override fun dispose() {
        EventUtil.off("voucher.summary", summaryId)
        EventUtil.off("voucher.subject", subjectId)
        EventUtil.off("voucher.file", fileId)
        EventUtil.off("use-template", templateId)
        AddPageDraftCache.clear()
    }
}
