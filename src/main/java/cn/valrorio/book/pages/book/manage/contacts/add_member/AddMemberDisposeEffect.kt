package cn.valrorio.book.pages.book.manage.contacts.add_member

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni

class AddMemberDisposeEffect(
    private val roleEventId: String,
    private val dateEventId: String,
    private val focusManager: FocusManager,
    private val stateKey: String
) : DisposableEffectResult {
    /**
     * Unsubscribes both listeners by the ids given at construction so stale callbacks never fire
     * after leaving, drops the form kept for the picker pages (the next add page would open with it), then drops focus and
     * hides any open loading indicator.
     */
    override fun dispose() {
        EventUtil.off("contact-info.role", roleEventId)
        EventUtil.off("contact-info.dateRange", dateEventId)
        PageReturnStateStore.remove(stateKey)
        focusManager.clearFocus()
        Uni.hideLoading()
    }
}
