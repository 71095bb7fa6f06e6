package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun requestShare(
    scope: CoroutineScope,
    service: BillService,
    lastShareExpires: MutableState<String>,
    shareData: MutableState<CarIntroduceShareData>,
    drawerController: ShareDrawerController,
    expires: String
) {
    scope.launch {
        requestShareIntro(expires, service) { data ->
            setShareExpires(lastShareExpires, expires)
            setShareData(shareData, data)
            openShareDrawer(drawerController, shareData, lastShareExpires, scope, service)
        }
    }
}

private fun saveOnly(
    scope: CoroutineScope,
    service: BillService,
    localModified: MutableState<Boolean>
) {
    scope.launch {
        // The save runs on the IO dispatcher. The toast and state updates afterwards run back on
        // the scope's own context.
        val saveResult = withContext(Dispatchers.IO) { service.save() }
        if (!saveResult.success) {
            Uni.showFailToast(saveResult.message.ifBlank { "保存失败" })
        } else {
            setLocalModified(localModified, false)
        }
    }
}

private fun saveAndShare(
    scope: CoroutineScope,
    service: BillService,
    localModified: MutableState<Boolean>,
    lastShareExpires: MutableState<String>,
    shareData: MutableState<CarIntroduceShareData>,
    drawerController: ShareDrawerController
) {
    scope.launch {
        val saveResult = withContext(Dispatchers.IO) { service.save() }
        // Sharing only goes ahead after a successful save. On failure the server message is shown,
        // or a fallback when it is blank.
        if (!saveResult.success) {
            Uni.showFailToast(saveResult.message.ifBlank { "保存失败" })
            return@launch
        }
        // Cleared only after the save succeeds, so a failed save keeps the pending-change prompt.
        setLocalModified(localModified, false)
        // Reuses the last chosen expiry, and unlike requestShare it never updates
        // lastShareExpires.
        val expires = readShareExpires(lastShareExpires)
        requestShareIntro(expires, service) { data ->
            setShareData(shareData, data)
            openShareDrawer(drawerController, shareData, lastShareExpires, scope, service)
        }
    }
}

private fun onShareClick(
    isCreate: Boolean,
    service: BillService,
    modified: Boolean,
    scope: CoroutineScope,
    localModified: MutableState<Boolean>,
    lastShareExpires: MutableState<String>,
    shareData: MutableState<CarIntroduceShareData>,
    drawerController: ShareDrawerController
) {
    // Sharing straight away needs an existing bill: not in create mode and a positive billId. A
    // new bill, or one with id 0 or below, falls through to the save-only prompt.
    if (!isCreate && service.bill.billId > 0L) {
        // Both the caller's modified flag and the local flag must be clear; if either is set, the
        // user has to save before sharing.
        if (!modified && !isLocalModified(localModified)) {
            requestShare(
                scope,
                service,
                lastShareExpires,
                shareData,
                drawerController,
                readShareExpires(lastShareExpires)
            )
            return
        }

        Uni.showModal(
            title = null,
            content = "车辆信息有变动，请先保存之后再分享",
            showCancel = true,
            cancelText = "不保存",
            confirmText = "保存并分享",
            success = { result ->
                if (result.confirm) {
                    saveAndShare(scope, service, localModified, lastShareExpires, shareData, drawerController)
                }
            }
        )
        return
    }

    // For a bill that is not yet saved, the prompt offers saving only, and no share follows.
    Uni.showModal(
        title = null,
        content = "请先保存车辆信息之后再分享",
        showCancel = true,
        cancelText = "不保存",
        confirmText = "保存",
        success = { result ->
            if (result.confirm) {
                saveOnly(scope, service, localModified)
            }
        }
    )
}

private fun applyTemplate(
    scope: CoroutineScope,
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    service: BillService,
    introValue: MutableState<String>,
    localModified: MutableState<Boolean>,
    latestOnCarIntroduceChange: State<(String) -> Unit>,
    index: Int
) {
    // The permission is checked before launching, so no coroutine starts when it is denied.
    if (!checkModifyPermission(disabled, onPermissionDenied)) return

    scope.launch {
        val bill = service.bill
        // The template text is appended to the intro value as it stands when the callback runs,
        // not to its value at launch.
        applyCarIntroduceTemplate(index, bill) { text ->
            updateIntroduce(
                service,
                disabled,
                onPermissionDenied,
                introValue,
                localModified,
                latestOnCarIntroduceChange,
                introValue.value + text
            )
        }
    }
}

private fun onIntroduceFocus(disabled: Boolean, onPermissionDenied: () -> Unit) {
    checkModifyPermission(disabled, onPermissionDenied)
}

private fun onIntroduceValueChange(
    service: BillService,
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    introValue: MutableState<String>,
    localModified: MutableState<Boolean>,
    latestOnCarIntroduceChange: State<(String) -> Unit>,
    value: String
) {
    updateIntroduce(service, disabled, onPermissionDenied, introValue, localModified, latestOnCarIntroduceChange, value)
}

private fun onTemplateSelect(
    scope: CoroutineScope,
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    service: BillService,
    introValue: MutableState<String>,
    localModified: MutableState<Boolean>,
    latestOnCarIntroduceChange: State<(String) -> Unit>,
    position: Int
) {
    // Picker positions map to template indices starting at 3
    applyTemplate(
        scope,
        disabled,
        onPermissionDenied,
        service,
        introValue,
        localModified,
        latestOnCarIntroduceChange,
        position + 3
    )
}

private fun onIntroduceNavigate(
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    latestNavigate: State<(String, Map<String, Any>) -> Unit>,
    position: Int
) {
    if (checkModifyPermission(disabled, onPermissionDenied)) {
        introduceNavigator(latestNavigate)(
            "pages/book/car/introduce/introduce",
            mapOf(
                "index" to (if (position == 1) 1L else 0L),
                "bookId" to currentBookId()
            )
        )
    }
}
