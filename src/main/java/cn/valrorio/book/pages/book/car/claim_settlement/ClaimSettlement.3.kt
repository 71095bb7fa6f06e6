package cn.valrorio.book.pages.book.car.claim_settlement

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val logger = Logger("BookCarClaimSettlement")

private fun readTab(state: MutableIntState): Int = state.intValue

private fun readRecord(state: MutableState<ClaimSettlementData>): ClaimSettlementData = state.value

private fun readLinkText(state: MutableState<String>): String = state.value

private fun readPdfUrl(state: MutableState<String>): String = state.value

private fun readImageList(state: MutableState<List<String>>): List<String> = state.value

private fun readEditable(state: MutableState<Boolean>): Boolean = state.value

private fun setEditable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreviewAllowed(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readWebView(state: MutableState<WebView?>): WebView? = state.value

internal fun readFileList(state: MutableState<List<String>>): List<String> = state.value

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOwner(state: MutableState<Boolean>): Boolean = state.value

private fun setOwner(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShareCallbackId(state: MutableState<String>): String = state.value

private fun savePageSnapshot(
    pageKey: String,
    tabState: MutableIntState,
    recordState: MutableState<ClaimSettlementData>,
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>,
    previewAllowedState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    fileListState: MutableState<List<String>>,
    shareCallbackIdState: MutableState<String>,
    savingState: MutableState<Boolean>,
    ownerState: MutableState<Boolean>,
    editableState: MutableState<Boolean>
) {
    // Stores every piece of page state under pageKey so the page can restore itself when the user
    // comes back from a child route.
    ClaimSettlementPageStateCache.save(
        pageKey = pageKey,
        snapshot = ClaimSettlementPageSnapshot(
            intValue = readTab(tabState),
            claimSettlementData = readRecord(recordState),
            linkText = readLinkText(linkTextState),
            pdfUrl = readPdfUrl(pdfUrlState),
            imageList = readImageList(imageListState),
            previewHasValue = readPreviewAllowed(previewAllowedState),
            editing = readEditing(editingState),
            fileList = readFileList(fileListState),
            shareCallbackId = readShareCallbackId(shareCallbackIdState),
            isSaving = readSaving(savingState),
            isOwner = readOwner(ownerState),
            editable = readEditable(editableState)
        )
    )
}

internal fun navigateChild(
    navigate: (String, Map<String, Any?>) -> Unit,
    pageKey: String,
    tabState: MutableIntState,
    recordState: MutableState<ClaimSettlementData>,
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>,
    previewAllowedState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    fileListState: MutableState<List<String>>,
    shareCallbackIdState: MutableState<String>,
    savingState: MutableState<Boolean>,
    ownerState: MutableState<Boolean>,
    editableState: MutableState<Boolean>,
    route: String,
    query: Map<String, Any?>
) {
    // The snapshot has to be written before navigate runs. Otherwise the restored page would lose
    // any edits made since the last save.
    savePageSnapshot(
        pageKey = pageKey,
        tabState = tabState,
        recordState = recordState,
        linkTextState = linkTextState,
        pdfUrlState = pdfUrlState,
        imageListState = imageListState,
        previewAllowedState = previewAllowedState,
        editingState = editingState,
        fileListState = fileListState,
        shareCallbackIdState = shareCallbackIdState,
        savingState = savingState,
        ownerState = ownerState,
        editableState = editableState
    )
    navigate(route, query)
}

private fun finishPage(pageKey: String, onFinish: () -> Unit) {
    // The cache is cleared before onFinish. A page that is closed for good then never restores
    // stale state under the same key.
    ClaimSettlementPageStateCache.clear(pageKey)
    onFinish()
}

private fun hasRecordData(recordState: MutableState<ClaimSettlementData>): Boolean {
    // Only the first value, trimmed, is checked. A record whose first entry is blank counts as
    // empty even if later entries exist.
    val value = readRecord(recordState).value.firstOrNull().orEmpty().trim()
    return value.isNotBlank()
}

private fun showPreviewMode(
    recordState: MutableState<ClaimSettlementData>,
    editingState: MutableState<Boolean>,
    previewAllowedState: MutableState<Boolean>
): Boolean {
    // Preview needs all three: record content, not editing, and preview allowed.
    return hasRecordData(recordState) && !readEditing(editingState) && readPreviewAllowed(previewAllowedState)
}

private fun showBottomBar(
    recordState: MutableState<ClaimSettlementData>,
    editingState: MutableState<Boolean>,
    previewAllowedState: MutableState<Boolean>,
    tabState: MutableIntState
): Boolean {
    // Tab 0 never shows the bottom bar, and neither does preview mode.
    return !showPreviewMode(recordState, editingState, previewAllowedState) && readTab(tabState) > 0
}

private fun showSingleSaveButton(
    editingState: MutableState<Boolean>,
    tabState: MutableIntState,
    imageListState: MutableState<List<String>>,
    pdfUrlState: MutableState<String>,
    linkTextState: MutableState<String>
): Boolean {
    // Outside editing the single save button always shows. While editing, it shows only when the
    // current tab has no content yet.
    if (!readEditing(editingState)) return true
    return when (readTab(tabState)) {
        1 -> readImageList(imageListState).isEmpty()
        2 -> readPdfUrl(pdfUrlState).isBlank()
        3 -> readLinkText(linkTextState).isBlank()
        else -> true
    }
}

private fun linkPath(
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>
): String {
    // Link text wins over the PDF url when both are set.
    val raw = readLinkText(linkTextState).ifBlank { readPdfUrl(pdfUrlState) }
    if (raw.isBlank()) return ""
    // PDF links are opened through the web PDF viewer page
    return if (raw.contains(".pdf", ignoreCase = true)) {
        "https://www.pdfviewer.example/pdf/pdf.html?url=" + URLEncoder.encode(raw, "UTF-8")
    } else raw
}

private fun initFromClaimSettlementData(
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>,
    editingState: MutableState<Boolean>,
    recordState: MutableState<ClaimSettlementData>,
    previewAllowedState: MutableState<Boolean>,
    tabState: MutableIntState,
    data: ClaimSettlementData
) {
    // Every field is reset first, so values left over from a previous record cannot leak into the
    // tab chosen below.
    setLinkText(linkTextState, "")
    setPdfUrl(pdfUrlState, "")
    setImageList(imageListState, emptyList())
    setEditing(editingState, false)
    setRecord(recordState, data)
    // An empty record opens the image tab with preview off. The passed data is then replaced by an
    // empty "img" record.
    if (data.value.firstOrNull().orEmpty().isNotBlank()) {
        setPreviewAllowed(previewAllowedState, true)
        // "link" records use only their first value. Any other name is treated as images and keeps
        // the whole list.
        if (data.name == "link") {
            val normalized = data.value.firstOrNull().orEmpty().trim()
            if (normalized.contains(".pdf", ignoreCase = true)) {
                setPdfUrl(pdfUrlState, normalized)
                setTab(tabState, 2)
            } else {
                setLinkText(linkTextState, normalized)
                setTab(tabState, 3)
            }
        } else {
            setImageList(imageListState, data.value)
            setTab(tabState, 1)
        }
    } else {
        setPreviewAllowed(previewAllowedState, false)
        setTab(tabState, 1)
        setRecord(recordState, ClaimSettlementData(name = "img"))
    }
}

private fun checkOverviewAuth(
    params: ClaimSettlementPageParams,
    ownerState: MutableState<Boolean>
): Boolean {
    // An owner always passes without a dialog. A non-owner always gets exactly one modal and
    // false, with closed taking priority over hasTarget.
    if (readOwner(ownerState)) return true
    when {
        params.closed -> {
            Uni.showModal(
                content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。",
                showCancel = false,
                confirmText = "确定"
            )
        }
        params.hasTarget -> {
            // A blank target name falls back to a generic label, so the message never shows an
            // empty name.
            val targetName = params.targetName.ifBlank { "目标成员" }
            Uni.showModal(
                content = "您正在以${targetName}的身份查看车辆无法操作！",
                showCancel = false,
                confirmText = "确定"
            )
        }
        else -> {
            Uni.showModal(
                content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
                showCancel = false,
                confirmText = "确定"
            )
        }
    }
    return false
}

private fun checkModifyPermission(
    params: ClaimSettlementPageParams,
    ownerState: MutableState<Boolean>
): Boolean {
    // The order of checks decides which single modal the user sees. The overview check comes
    // first, then general modify rights, then this page's own right.
    if (!checkOverviewAuth(params, ownerState)) return false
    if (!params.canModifyInfo) {
        Uni.showModal(
            content = "您暂无权限修改车辆信息，请联系账本创建人开通权限",
            showCancel = false,
            confirmText = "确定"
        )
        return false
    }
    if (!params.modifyClaimSettlement) {
        Uni.showModal(
            content = "您暂无修改权限",
            showCancel = false,
            confirmText = "确定"
        )
        return false
    }
    return true
}

private fun syncRecordValueByCurrentTab(
    recordState: MutableState<ClaimSettlementData>,
    tabState: MutableIntState,
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>
): ClaimSettlementData {
    return if (readRecord(recordState).name == "link") {
        // The current tab's value is preferred. Otherwise link text comes before the PDF url. The
        // list holds at most one entry and is empty when neither is set.
        val value = when {
            readTab(tabState) == 3 && readLinkText(linkTextState).isNotBlank() -> listOf(readLinkText(linkTextState))
            readTab(tabState) == 2 && readPdfUrl(pdfUrlState).isNotBlank() -> listOf(readPdfUrl(pdfUrlState))
            readLinkText(linkTextState).isNotBlank() -> listOf(readLinkText(linkTextState))
            readPdfUrl(pdfUrlState).isNotBlank() -> listOf(readPdfUrl(pdfUrlState))
            else -> emptyList()
        }
        ClaimSettlementData(name = "link", value = value)
    } else {
        // Any record not named "link" is saved as "img" with the current image list.
        ClaimSettlementData(name = "img", value = readImageList(imageListState))
    }
}

internal fun unregisterShareSelectorCallback(
    shareCallbackIdState: MutableState<String>
) {
    val id = readShareCallbackId(shareCallbackIdState)
    // A blank id means no callback is registered. Clearing the id after off() makes repeated calls
    // no-ops.
    if (id.isBlank()) return
    EventUtil.off(id)
    setShareCallbackId(shareCallbackIdState, "")
}

private fun shareWechat(scope: CoroutineScope, info: ClaimSettlementShareInfo, scene: Int) {
    val href = info.href.trim()
    // A blank href is rejected before any coroutine starts.
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    scope.launch {
        try {
            val config = MessageConfig(
                title = info.title,
                content = info.summary,
                imageUrl = info.imageUrl,
                scene = scene
            )
            val shared = weChatService.shareWeb(
                url = href,
                config = config
            )
            if (!shared) {
                Uni.showFailToast("分享失败，请稍后再试")
                return@launch
            }
            // Success is reported only after the share call returned true, and off the main
            // thread.
            withContext(Dispatchers.IO) {
                reportShareSuccess()
            }
        } catch (error: Exception) {
            logger.error("[ClaimSettlement] share wechat failed", error.message.orEmpty())
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}
