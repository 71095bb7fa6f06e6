package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun getLongState(state: MutableState<Long>): Long = state.value

private fun setLongState(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun getSecondLongState(state: MutableState<Long>): Long = state.value

private fun setSecondLongState(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun getInfoState(state: MutableState<ThirdpartyInfo>): ThirdpartyInfo = state.value

private fun getReportState(state: MutableState<ThirdpartyReport>): ThirdpartyReport = state.value

private fun getPdfState(state: MutableState<ThirdpartyPdf>): ThirdpartyPdf = state.value

private fun getIntState(state: MutableIntState): Int = state.intValue

private fun getUrlState(state: MutableState<String>): String = state.value

private fun getLinkState(state: MutableState<String>): String = state.value

private fun getListState(state: MutableState<List<String>>): List<String> = state.value

private fun getEditingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setEditingFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getTextState(state: MutableState<String>): String = state.value

private fun getVisibleFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getLockedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLockedFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSavingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSavingFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getPhotoListState(state: MutableState<List<String>>): List<String> = state.value

private fun getModifyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setModifyFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getClosedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setClosedFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getOtherUserFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setOtherUserFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getOwnerNameState(state: MutableState<String>): String = state.value

private fun getOverviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setOverviewFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getPreviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSyncFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSyncFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSyncedPdfState(state: MutableState<ThirdpartyPdf>): ThirdpartyPdf = state.value

private fun getFileNameState(state: MutableState<String>): String = state.value

private fun getDisplayNameState(state: MutableState<String>): String = state.value

private fun currentUserId(): Long = getUserService().runtimeUserId

/**
 * Only the first value entry counts: an empty list or a blank first entry means no report has been
 * saved.
 */
private fun hasSavedReport(state: MutableState<ThirdpartyPdf>): Boolean = getPdfState(state).value.firstOrNull().orEmpty().isNotBlank()

private fun showPreviewMode(pdfState: MutableState<ThirdpartyPdf>, editingState: MutableState<Boolean>, visibleState: MutableState<Boolean>): Boolean = hasSavedReport(pdfState) && !getLockedFlag(editingState) && getVisibleFlag(visibleState)

/**
 * The saving flag is checked first, so it overrides the share label even when a report is already
 * saved.
 */
private fun primaryRightText(savingState: MutableState<Boolean>, pdfState: MutableState<ThirdpartyPdf>): String = when {
        getLockedFlag(savingState) -> "保存"
        hasSavedReport(pdfState) -> "分享"
        else -> "保存并绑定"
    }

private fun showSecondaryRightButton(pdfState: MutableState<ThirdpartyPdf>, editingState: MutableState<Boolean>, modifyState: MutableState<Boolean>): Boolean = hasSavedReport(pdfState) && !getLockedFlag(editingState) && getModifyFlag(modifyState)

/**
 * Equal ids mean this report is the bound one, so the button offers to unbind it.
 */
private fun bindButtonText(reportState: MutableState<ThirdpartyReport>): String = if (getReportState(reportState).bindId == getReportState(reportState).reportId) "取消绑定" else "绑定此报告"

private fun shareUrl(urlState: MutableState<String>, linkState: MutableState<String>): String = when {
        getUrlState(urlState).isNotBlank() -> getUrlState(urlState)
        // Web links are returned as they are, while PDF links are wrapped in the viewer page with
        // the URL percent-encoded as its query parameter. The result is empty when neither is set.
        getLinkState(linkState).isNotBlank() -> "https://www.vehicle-ledger.example/pdf/pdf.html?url=${URLEncoder.encode(getLinkState(linkState), "UTF-8")}"
        else -> ""
    }

/**
 * A closed ledger and viewing as another user deny before the overview check, so neither preview
 * nor sync flags can grant access in those cases.
 */
private fun overviewAuth(closedState: MutableState<Boolean>, otherUserState: MutableState<Boolean>, overviewState: MutableState<Boolean>, previewState: MutableState<Boolean>, syncState: MutableState<Boolean>): Boolean = when {
        getClosedFlag(closedState) -> false
        getOtherUserFlag(otherUserState) -> false
        getOverviewFlag(overviewState) -> getPreviewFlag(previewState)
        else -> getSyncFlag(syncState)
    }

private fun showAlertDialog(message: String, confirmText: String = "确定", cancelText: String = "取消", cancelable: Boolean = false, onConfirm: () -> Unit = {}, onCancel: () -> Unit = {}) {
    // The dialog is non-cancelable by default, and any result other than confirm runs onCancel.
    Uni.showModal("提示", message, confirmText = confirmText, cancelText = cancelText, cancelable = cancelable) {
        if (it.confirm) onConfirm() else onCancel()
    }
}

private fun checkOverviewAuth(closedState: MutableState<Boolean>, otherUserState: MutableState<Boolean>, overviewState: MutableState<Boolean>, previewState: MutableState<Boolean>, syncState: MutableState<Boolean>, ownerNameState: MutableState<String>): Boolean {
    if (overviewAuth(closedState, otherUserState, overviewState, previewState, syncState)) return true
    // This order must stay the same as overviewAuth so the message names the rule that actually
    // denied access.
    val message = when {
        getClosedFlag(closedState) -> "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
        // A blank owner name falls back to a generic member label.
        getOtherUserFlag(otherUserState) -> "您正在以${getOwnerNameState(ownerNameState).ifBlank { "目标成员" }}的身份查看车辆无法操作！"
        else -> "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。"
    }
    showAlertDialog(message)
    return false
}

private fun checkModifyPermission(modifyState: MutableState<Boolean>, permissionName: String): Boolean {
    if (getModifyFlag(modifyState)) return true
    Uni.showToast("您暂无权限$permissionName")
    return false
}

// Display mode in intState: 0 = image list, 1 = web link, 2 = PDF link
private fun applyPdf(urlState: MutableState<String>, linkState: MutableState<String>, listState: MutableState<List<String>>, textState: MutableState<String>, visibleState: MutableState<Boolean>, intState: MutableIntState, pdfState: MutableState<ThirdpartyPdf>, pdf: ThirdpartyPdf) {
    // All three display fields are cleared first so a value left over from a previous mode never
    // survives the switch.
    var safePdf = pdf.normalized()
    setUrlState(urlState, "")
    setLinkState(linkState, "")
    setListState(listState, emptyList())
    setTextState(textState, safePdf.status)
    if (safePdf.value.isNotEmpty()) {
        setVisibleFlag(visibleState, true)
        if (safePdf.name == "link") {
            val url = safePdf.value.firstOrNull().orEmpty()
            // The match is case-insensitive and anywhere in the URL, so "a/b.PDF?x=1" goes to mode
            // 2 and any URL without ".pdf" is treated as a web page (mode 1).
            if (!url.contains(".pdf", ignoreCase = true)) {
                setUrlState(urlState, url)
                setIntState(intState, 1)
            } else {
                setLinkState(linkState, url)
                setIntState(intState, 2)
            }
        } else {
            setListState(listState, safePdf.value)
            setIntState(intState, 0)
        }
    } else {
        // With no values, the display falls back to PDF-link mode with an empty list, so a later
        // buildSyncedPdf yields name "link" rather than "img".
        safePdf = safePdf.copy(name = "link", value = emptyList())
        setIntState(intState, 2)
    }
    setPdfState(pdfState, safePdf)
}

private fun buildSyncedPdf(intState: MutableIntState, urlState: MutableState<String>, linkState: MutableState<String>, listState: MutableState<List<String>>, textState: MutableState<String>): ThirdpartyPdf {
    // Every mode except 0 is synced as "link".
    val syncName = if (getIntState(intState) == 0) "img" else "link"
    val value = if (syncName == "link") {
        when {
            // Modes 1 and 2 read only their own field, even if it is blank; the next two fallbacks
            // are reached only for other mode values.
            getIntState(intState) == 1 -> getUrlState(urlState).takeIf(String::isNotBlank)?.let(::listOf) ?: emptyList()
            getIntState(intState) == 2 -> getLinkState(linkState).takeIf(String::isNotBlank)?.let(::listOf) ?: emptyList()
            getUrlState(urlState).isNotBlank() -> listOf(getUrlState(urlState))
            getLinkState(linkState).isNotBlank() -> listOf(getLinkState(linkState))
            else -> emptyList()
        }
    } else {
        getListState(listState)
    }
    return ThirdpartyPdf(name = syncName, value = value, status = getTextState(textState)).normalized()
}

private fun emitDetectionReportChange(reportId: Long) {
    EventUtil.fire("car-create.updateDetectionReport", mapOf("reportId" to reportId))
}

private fun reportBehavior(scope: CoroutineScope, type: String, content: String) {
    scope.launch {
        // Failures are swallowed. This is fire-and-forget and never reaches the caller.
        runCatching {
            // The request runs on the IO dispatcher so the launching scope's thread is not
            // blocked.
            withContext(Dispatchers.IO) {
                reportBehaviorRequest(type, content)
            }
        }
    }
}
