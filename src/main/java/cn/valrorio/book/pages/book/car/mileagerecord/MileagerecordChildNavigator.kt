/*
 * Bundles the page's navigation callback, cache key and all of its Compose state holders into one
 * object that can be passed wherever a (route, args) callback is expected. Each call hands the
 * route and arguments, together with every captured holder, to navigateChild. That way
 * navigateChild reads and writes the screen's own state objects rather than copies of them.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Implements the function type (String, Map<String, Any>) -> Unit directly, so an instance can be
 * given to any parameter of that type. Every constructor argument is a private val and is never
 * reassigned.
 */
internal class MileagerecordChildNavigator(
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val pageCacheKey: String,
    private val currentTabDelegate: MutableIntState,
    private val mileagerecordDelegate: MutableState<MileagerecordData>,
    private val linkDelegate: MutableState<String>,
    private val pdfUrlDelegate: MutableState<String>,
    private val imgListDelegate: MutableState<List<String>>,
    private val isSaveDelegate: MutableState<Boolean>,
    private val isModifyDelegate: MutableState<Boolean>,
    private val shareItemsDelegate: MutableState<List<String>>,
    private val shareSelectorConfirmedDelegate: MutableState<Boolean>,
    private val shareSelectorCallbackIdDelegate: MutableState<String>,
    private val overviewAuthDelegate: MutableState<Boolean>,
    private val formInitializedDelegate: MutableState<Boolean>
) : (String, Map<String, Any>) -> Unit {
    /**
     * Keeps no state of its own: each call passes through once to navigateChild with the same
     * holders.
     */
    override fun invoke(route: String, args: Map<String, Any>) {
        navigateChild(
            onNavigate = onNavigate,
            pageCacheKey = pageCacheKey,
            currentTabDelegate = currentTabDelegate,
            mileagerecordDelegate = mileagerecordDelegate,
            linkDelegate = linkDelegate,
            pdfUrlDelegate = pdfUrlDelegate,
            imgListDelegate = imgListDelegate,
            isSaveDelegate = isSaveDelegate,
            isModifyDelegate = isModifyDelegate,
            shareItemsDelegate = shareItemsDelegate,
            shareSelectorConfirmedDelegate = shareSelectorConfirmedDelegate,
            shareSelectorCallbackIdDelegate = shareSelectorCallbackIdDelegate,
            overviewAuthDelegate = overviewAuthDelegate,
            formInitializedDelegate = formInitializedDelegate,
            route = route,
            args = args
        )
    }
}
