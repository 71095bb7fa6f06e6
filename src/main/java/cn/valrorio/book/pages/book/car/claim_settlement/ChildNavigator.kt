/*
 * Wraps child-page navigation for the claim settlement screen in a callable object. It holds the
 * navigate callback, the page cache key and the screen's shared Compose state holders. Each call
 * forwards all of them, plus the route and params, to navigateChild.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Because it implements the route-and-params function type, an instance can be passed wherever
 * that callback is expected. Every holder is a MutableState reference, so navigateChild reads and
 * writes the current values, not ones captured at construction.
 */
private class ChildNavigator(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val pageCacheKey: String,
    private val currentTab: MutableIntState,
    private val claimSettlement: MutableState<ClaimSettlementData?>,
    private val link: MutableState<String>,
    private val pdfUrl: MutableState<String>,
    private val imgList: MutableState<List<String>>,
    private val isSave: MutableState<Boolean>,
    private val isModify: MutableState<Boolean>,
    private val shareItems: MutableState<List<String>>,
    private val shareSelectorCallbackId: MutableState<String>,
    private val shareSelectorConfirmed: MutableState<Boolean>,
    private val overviewAuth: MutableState<Boolean?>,
    private val formInitialized: MutableState<Boolean>,
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(route: String, params: Map<String, Any?>) {
        navigateChild(
            onNavigate = onNavigate,
            pageCacheKey = pageCacheKey,
            currentTab = currentTab,
            claimSettlement = claimSettlement,
            link = link,
            pdfUrl = pdfUrl,
            imgList = imgList,
            isSave = isSave,
            isModify = isModify,
            shareItems = shareItems,
            shareSelectorCallbackId = shareSelectorCallbackId,
            shareSelectorConfirmed = shareSelectorConfirmed,
            overviewAuth = overviewAuth,
            formInitialized = formInitialized,
            route = route,
            params = params,
        )
    }
}
