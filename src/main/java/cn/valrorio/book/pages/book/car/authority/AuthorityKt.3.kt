package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("CarAuthority")

/**
 * Runs the bulk update in the scope, then leaves the page via finishAfterSuccess with the given
 * delta. A false result shows no toast here.
 */
private fun applyAllDirect(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>?,
    delta: Int
) {
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在设置...")
        try {
            val success = updateAllBillAuthority(routeState, authority)
            // Loading is hidden before any toast, on both the success and the exception path, so
            // the toast is not covered by it.
            Uni.hideLoading()
            if (success) {
                Uni.showSuccessToast("设置成功")
                finishAfterSuccess(scope, latestOnBack, delta)
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] applyAllDirect error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // The saving flag is cleared on every outcome, including a false result and an
            // exception.
            setSaving(saving, false)
        }
    }
}

private fun setDefault(
    scope: CoroutineScope,
    authorityState: MutableState<Map<String, Any>?>,
    roleStates: MutableState<List<AuthorityRoleState>>,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>
) {
    // The map is built before launching, so it reflects the role states at the time of the tap.
    val authority = buildBillAuthority(authorityState, roleStates)
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在设置...")
        try {
            val success = updateDefaultAuthority(routeState, authority)
            Uni.hideLoading()
            // On failure this returns after hiding loading and shows nothing further.
            if (!success) {
                return@launch
            }

            // Confirming ("否") keeps only the new default; cancelling asks to apply it to all cars.
            Uni.showModal(
                title = "设置成功",
                content = "新上车辆默认权限已设置成功！\n是否把此账本内所有车辆全部改成当前默认权限？",
                showCancel = true,
                cancelText = "全部修改",
                confirmText = "否"
            ) { result ->
                if (result.confirm) {
                    Uni.showSuccessToast("保存成功")
                    finishAfterSuccess(scope, latestOnBack, 1)
                } else {
                    Uni.showModal(
                        title = "⚠重要提示",
                        content = "确定把此账本内所有车辆全部改成当前默认权限吗?",
                        showCancel = true,
                        cancelText = "取消",
                        confirmText = "确定"
                    ) { second ->
                        if (second.confirm) {
                            // Passes a null authority rather than the map built above.
                            applyAllDirect(scope, saving, routeState, latestOnBack, null, 1)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] setDefault error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // This runs as soon as the modal is shown, not after the user answers. applyAllDirect
            // sets the flag again itself.
            setSaving(saving, false)
        }
    }
}

private fun setAllConfirmSecond(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>?,
    second: UniShowModalResult
) {
    if (second.confirm) {
        applyAllDirect(scope, saving, routeState, latestOnBack, authority, 2)
    }
}

private fun setAllConfirmFirst(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>?,
    first: UniShowModalResult
) {
    // The cancel button ("确定并设为默认") also stores the authority as the default.
    if (!first.confirm) {
        // Uses delta 2 here, while the default-only flow finishes with 1.
        applyDefaultAndAll(scope, saving, routeState, latestOnBack, authority, 2)
        return
    }
    Uni.showModal(
        title = "⚠重要提示",
        content = "确定把此账本内已经录入的所有车辆全部改成当前权限吗?",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { second ->
        setAllConfirmSecond(scope, saving, routeState, latestOnBack, authority, second)
    }
}

private fun setAll(
    routeState: MutableState<AuthorityRouteState>,
    authorityState: MutableState<Map<String, Any>?>,
    roleStates: MutableState<List<AuthorityRoleState>>,
    savingState: MutableState<Boolean>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    // Without overview authority nothing is built and no dialog is shown.
    if (!checkOverviewAuth(routeState)) return

    // This one map is shared by both dialog branches.
    val authority = buildBillAuthority(authorityState, roleStates)

    // Sets savingState, which is a separate parameter from saving.
    setSavingState(savingState, true)
    Uni.showModal(
        title = "提示",
        content = "确定设置为所有车辆权限吗？",
        showCancel = true,
        cancelText = "确定并设为默认",
        confirmText = "确定"
    ) { result ->
        setAllConfirmFirst(scope, saving, routeState, latestOnBack, authority, result)
    }
}
