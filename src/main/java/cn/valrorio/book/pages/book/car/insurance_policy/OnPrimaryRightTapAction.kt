/*
 * Wraps a call to onPrimaryRightTap as a zero-argument function for use as a tap callback. It
 * captures the policy data, the edit and saving flags, the tab, the link, the PDF and image
 * states, a coroutine scope, a page cache key and a State that holds the back callback. Passing
 * that State, not a lambda taken from it, lets the callee call whichever back callback is current
 * when the tap happens.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

private class OnPrimaryRightTapAction(
    private val policyData: MutableState<InsurancePolicyData>,
    private val isModify: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val routeState: InsurancePolicyRouteState,
    private val overviewAuthStore: MutableState<Boolean>,
    private val currentTab: MutableIntState,
    private val link: MutableState<String>,
    private val pdfUrl: MutableState<String>,
    private val imgList: MutableState<List<String>>,
    private val isSave: MutableState<Boolean>,
    private val pageCacheKey: String,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        // Unlike EnterModifyModeAction, this passes no showLink state and adds the scope, the
        // saving flag, the cache key and the back callback.
        onPrimaryRightTap(
            policyData,
            isModify,
            scope,
            isSaving,
            routeState,
            overviewAuthStore,
            currentTab,
            link,
            pdfUrl,
            imgList,
            isSave,
            pageCacheKey,
            latestOnBack
        )
    }
}
