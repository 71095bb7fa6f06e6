/*
 * Implements Compose's DisposableEffectResult: when disposed, it unregisters both stored
 * subscription ids from the "subject.type" and "subject.edittype" events and hides the loading
 * indicator.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class SubjectDisposable(
    private val subjectTypeSubscription: String,
    private val subjectEditSubscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("subject.type", subjectTypeSubscription)
        EventUtil.off("subject.edittype", subjectEditSubscription)
        Uni.hideLoading()
    }
}
