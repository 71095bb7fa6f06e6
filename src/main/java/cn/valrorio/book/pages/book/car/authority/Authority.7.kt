package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CarAuthority")

private fun shareCar(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    auth: MutableState<Map<String, Any>>,
    roles: MutableState<List<AuthorityRoleState>>,
    latestOnBack: State<() -> Unit>,
) {
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在复制车辆")
        try {
            // Only the request runs on Dispatchers.IO; toasts and state updates stay on the
            // launching scope's dispatcher.
            val map = withContext(Dispatchers.IO) { shareCarRequest(routeState, auth, roles) }
            Uni.hideLoading()
            if (responseCode(map) == 200) {
                Uni.showSuccessToast("复制成功")
                finishAfterSuccess(scope, latestOnBack, 2)
            } else {
                Uni.showFailToast(responseMessage(map, "复制失败"))
            }
        } catch (exception: Exception) {
            // The finally block only clears the saving flag, so the loader is hidden separately on
            // both the success and error paths.
            Uni.hideLoading()
            logger.error("[CarAuthority] shareCar error", exception.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on failure and cancellation too, so the save button is never left disabled.
            setSaving(saving, false)
        }
    }
}

private fun onSaveClick(
    scope: CoroutineScope,
    routeState: MutableState<AuthorityRouteState>,
    saving: MutableState<Boolean>,
    navigateLocked: MutableState<Boolean>,
    auth: MutableState<Map<String, Any>>,
    roles: MutableState<List<AuthorityRoleState>>,
    latestOnBack: State<() -> Unit>,
) {
    // Checks run before the tap lock is set, so a rejected tap does not start the three-second
    // lock.
    if (!checkOverviewAuth(routeState) || isSaving(saving) || isNavigateLocked(navigateLocked)) return
    // Ignore repeated taps for three seconds.
    setNavigateLocked(navigateLocked, true)
    scope.launch {
        delay(3000L)
        setNavigateLocked(navigateLocked, false)
    }
    // Any unrecognised route type falls back to setAuth, so the plain setting path is the default.
    when (currentRoute(routeState).type) {
        "设置" -> setAuth(scope, routeState, auth, roles, saving, latestOnBack)
        "分享" -> shareCar(scope, saving, routeState, auth, roles, latestOnBack)
        "修改" -> modifyAuth(scope, auth, roles, saving, routeState, latestOnBack)
        "默认" -> setDefault(scope, auth, roles, saving, routeState, latestOnBack)
        else -> setAuth(scope, routeState, auth, roles, saving, latestOnBack)
    }
}

private fun onAddRole(
    routeState: MutableState<AuthorityRouteState>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
) {
    val vip = asMap(currentRoute(routeState).book["vip"])
    // Status comes from vip.status first, then the route's book vipStatus, then the shared book
    // service.
    val vipStatus = asString(vip?.get("status"), asString(currentRoute(routeState).book["vipStatus"], bookManagerService.book.vipStatus))
    if (vipStatus == "未开通") {
        Uni.showModal(content = "您的账号不是VIP系统无法自定义身份！请升级VIP系统之后再操作", showCancel = true, confirmText = "去升级", cancelText = "取消") { result ->
            if (result.confirm) navigatorOf(navigatorState)("pages/payment/vip/vip", emptyMap())
        }
        return
    }

    // A target's bookRole takes precedence; otherwise the route's book role, then the shared book
    // service.
    val identity = if (hasTargetIdentity(routeState)) {
        asString(currentRoute(routeState).target?.get("bookRole"), asString(currentRoute(routeState).book["bookRole"], bookManagerService.book.bookRole))
    } else {
        asString(currentRoute(routeState).book["bookRole"], bookManagerService.book.bookRole)
    }
    val roleModify = asBoolean(currentRoute(routeState).book["roleModify"], false)
    // Administrators always pass; other identities need roleModify, which defaults to false.
    if (identity != "管理员" && !roleModify) {
        Uni.showModal(content = "您暂无自定义身份权限！请联系账本管理员给您开通权限之后再操作", showCancel = false)
        return
    }

    navigatorOf(navigatorState)("pages/book/manage/contacts/roles/edit/edit", mapOf("bookId" to getBookId(routeState)))
}
