package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CarAuthority")

private fun cashbookCarAuthorityPageBuilderModifyAuth(
    scope: CoroutineScope,
    authorityState: MutableState<Map<String, Any?>>,
    rolesState: MutableState<List<AuthorityRoleState>>,
    savingState: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
) {
    val authority = cashbookCarAuthorityPageBuilderBuildBillAuthority(authorityState, rolesState)
    scope.launch {
        cashbookCarAuthorityPageBuilderSetSaving(savingState, true)
        Uni.showLoading("正在设置...")
        try {
            val res = withContext(Dispatchers.IO) { modifyAuthRes(authority, routeState.value) }
            // Loading is hidden before any toast, on both the response path and the catch path.
            Uni.hideLoading()
            if (responseCode(res) == 200) {
                cashbookCarAuthorityPageBuilderSyncSavedAuthority(routeState, authority)
                Uni.showSuccessToast("设置成功")
                // The page closes only after success, so a failure leaves it open to retry.
                cashbookCarAuthorityPageBuilderFinishAfterSuccess(scope, latestOnBack, 2)
            } else {
                Uni.showToast(responseMessage(res, "设置失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] modifyAuth error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Clears the saving flag on success, on a non-200 code and on an exception.
            cashbookCarAuthorityPageBuilderSetSaving(savingState, false)
        }
    }
}

private fun cashbookCarAuthorityPageBuilderSetAuth(
    scope: CoroutineScope,
    routeState: MutableState<AuthorityRouteState>,
    authorityState: MutableState<Map<String, Any?>>,
    rolesState: MutableState<List<AuthorityRoleState>>,
    savingState: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    val context = cashbookCarAuthorityPageBuilderRouteState(routeState)
    val billData = context.billData
    // Without billData nothing is sent and the saving flag stays untouched.
    if (billData == null) {
        Uni.showToast("数据异常")
        return
    }
    // The authority is built once, before the launch, so the same snapshot is sent and then synced
    // on success.
    val authority = cashbookCarAuthorityPageBuilderBuildBillAuthority(authorityState, rolesState)
    // Works on a copy, so the route's billData is never changed; userId, bookId and billAuthority
    // overwrite any same-named keys it already holds.
    val request = billData.toMutableMap().apply {
        put("userId", getUserService().user.userId)
        put("bookId", cashbookCarAuthorityPageBuilderGetBookId(routeState))
        // billId is sent only when positive; zero or negative leaves the key out.
        if (cashbookCarAuthorityPageBuilderRouteState(routeState).billId > 0L) {
            put("billId", cashbookCarAuthorityPageBuilderRouteState(routeState).billId)
        }
        put("billAuthority", authority)
    }
    scope.launch {
        cashbookCarAuthorityPageBuilderSetSaving(savingState, true)
        Uni.showLoading("正在保存账单")
        try {
            val res = withContext(Dispatchers.IO) { setAuthRes(request) }
            Uni.hideLoading()
            if (responseCode(res) == 200) {
                // The saved bill may come nested under "bill" or as the data object itself
                val data = asMap(res["data"])
                val bill = data?.let { asMap(it["bill"]) ?: it }
                cashbookCarAuthorityPageBuilderSyncSavedAuthority(routeState, authority, bill)
                Uni.showSuccessToast("保存成功")
                cashbookCarAuthorityPageBuilderFinishAfterSuccess(scope, latestOnBack, 2)
            } else {
                Uni.showToast(responseMessage(res, "保存失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] setAuth error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            cashbookCarAuthorityPageBuilderSetSaving(savingState, false)
        }
    }
}
