/*
 * Loads share data for the current bill and report behind a loading indicator, then opens the
 * share drawer with a handler for each share route. The request runs on the IO dispatcher while
 * this coroutine waits. A non-200 code or any thrown error ends with a failure toast, and the
 * drawer is not opened. The system-share handler calls the item selector again with the same
 * states, so the user can choose the items once more.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openShareItemSelectorSubscription(
    shareDrawerController: ShareDrawerController,
    logger: Logger,
    billIdState: MutableState<Long>,
    reportState: MutableState<ThirdpartyReport>,
    shareItemsState: MutableState<List<String>>,
    scope: CoroutineScope,
    shareSelectorCallbackIdState: MutableState<String>,
    shareSelectorSubscriptionIdState: MutableState<String>,
    latestOnNavigateState: State<(String, Map<String, Any?>) -> Unit>,
) {
    try {
        Uni.showLoading("请稍候...")
        val resp =
            withContext(Dispatchers.IO) {
                requestShareItemsResponse(
                    billIdState = billIdState,
                    reportState = reportState,
                    shareItemsState = shareItemsState,
                )
            }
        // The indicator is hidden here and again in the catch, so it is cleared on both the
        // success path and the failure path.
        Uni.hideLoading()

        // Any code other than 200 stops here and shows the message from the response, or the
        // fallback text when the response has none.
        if (responseCode(resp) != 200) {
            Uni.showFailToast(responseMessage(resp, "分享失败"))
            return
        }

        val shareData = toThirdpartyShareData(resp["data"])
        // The currently selected items go to the drawer as its fallback list.
        val fallbackItems =
            thirdpartyPageShareItems(
                shareItemsState = shareItemsState,
            )
        openShareDrawer(
            shareDrawerController = shareDrawerController,
            shareData = shareData,
            fallbackItems = fallbackItems,
            // Reopens the share item selector
            onOpenSystemShare = {
                thirdpartyPageOpenShareItemSelector(
                    shareSelectorCallbackIdState = shareSelectorCallbackIdState,
                    shareSelectorSubscriptionIdState = shareSelectorSubscriptionIdState,
                    scope = scope,
                    shareItemsState = shareItemsState,
                    shareDrawerController = shareDrawerController,
                    logger = logger,
                    billIdState = billIdState,
                    reportState = reportState,
                    latestOnNavigateState = latestOnNavigateState,
                )
            },
            onWeChatShare = { data, scene ->
                thirdpartyPageShareWechat(scope = scope, logger = logger, data = data, scene = scene)
            },
            onDoSystemShare = { data ->
                thirdpartyPageDoSystemShare(scope = scope, logger = logger, data = data)
            },
            onCopyLink = { link ->
                thirdpartyPageCopyShareLink(logger = logger, link = link)
            },
        )
    } catch (t: Throwable) {
        Uni.hideLoading()
        // Loading is hidden first. Cancellation is then rethrown, so a cancelled scope ends
        // normally and shows no network error toast.
        if (t is CancellationException) throw t
        logger.error("[ThirdpartyReport] share failed", t.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
