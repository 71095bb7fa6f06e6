/*
 * Bridges Android lifecycle events to the auth page's Compose state. The observer keeps the
 * coroutine scope, the renew flag and the state holders it was built with, and passes them to
 * onAuthPageLifecycle together with each event and its owner.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope

/** 生命周期监听与协程加载 */
internal class AuthPageLifecycleObserver(
    private val scope: CoroutineScope,
    private val renewFree: Boolean,
    private val corps: MutableState<List<CorpListItemUi>>,
    private val corp: MutableState<CorpAuthInfo>,
    private val vipFree: MutableState<Boolean>,
    private val companyItems: MutableState<List<CompanyAuthItem>>,
    private val isPay: MutableState<Boolean>,
    private val pageVisitId: MutableIntState
) : LifecycleEventObserver {
    /**
     * Nothing is filtered here, so every event, ON_DESTROY included, is forwarded.
     */
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        onAuthPageLifecycle(
            scope, renewFree, corps, corp, vipFree, companyItems, isPay, pageVisitId, owner, event
        )
    }
}
