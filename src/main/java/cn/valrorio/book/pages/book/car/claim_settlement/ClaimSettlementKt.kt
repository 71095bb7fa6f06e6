/*
 * Handles the claim-settlement page's toolbar and editing actions by reading and writing Compose
 * state holders passed in by the caller. A record named "link" is shown on tab 2 (link text) or
 * tab 3 (PDF), and any other name on tab 1 (images). The primary right button shares, saves or
 * enters edit mode, depending on whether a bill id exists and whether the page is already editing.
 * Saving first copies the active tab's content into the record. With a bill id it then sends the
 * record to the server; in every case it reports back through the callback event. Most actions
 * first pass checkModifyPermission; image picks go to ReliableImageUploadCoordinator under one
 * upload key.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tab index of the link-text input. switchTab maps this index and 3 to the "link" record name.
 */
private const val LinkTab = 2

/**
 * Enters edit mode only if not already editing and checkModifyPermission returns true. The tab
 * follows the record name. Edit mode turns on only when that kind of record has content; otherwise
 * only the tab changes.
 */
private fun enterModifyMode(
    editMode: MutableState<Boolean>,
    params: ClaimSettlementPageParams,
    permissionLoading: MutableState<Boolean>,
    record: MutableState<ClaimSettlementData>,
    linkUrl: MutableState<String>,
    tab: MutableIntState,
    pdfPath: MutableState<String>,
    images: MutableState<List<String>>,
    saving: MutableState<Boolean>,
) {
    if (!editMode.isEditMode() && checkModifyPermission(params, permissionLoading)) {
        if (record.getRecord().name == "link") {
            if (linkUrl.getLinkUrl().isNotBlank()) tab.setTab(LinkTab)
            // This runs after the link check, so a PDF wins when both are set: link "a" and PDF
            // "b" gives tab 3.
            if (pdfPath.getPdfPath().isNotBlank()) tab.setTab(3)
            if (pdfPath.getPdfPath().isNotBlank() || linkUrl.getLinkUrl().isNotBlank()) {
                saving.setSaving(false)
                editMode.setEditMode(true)
            }
        } else {
            tab.setTab(1)
            if (images.getImages().isNotEmpty()) {
                saving.setSaving(false)
                editMode.setEditMode(true)
            }
        }
    }
}

/**
 * Saves the current edit. syncRecordValueByCurrentTab builds the record from whichever tab is
 * active, and that record is written back before the payload is made from it.
 */
private fun handleSaveTap(
    params: ClaimSettlementPageParams,
    scope: CoroutineScope,
    permissionLoading: MutableState<Boolean>,
    record: MutableState<ClaimSettlementData>,
    tab: MutableIntState,
    pdfPath: MutableState<String>,
    linkUrl: MutableState<String>,
    images: MutableState<List<String>>,
    saving: MutableState<Boolean>,
    saveUrl: String,
    onBack: () -> Unit,
) {
    if (!checkModifyPermission(params, permissionLoading)) return
    val next = syncRecordValueByCurrentTab(
        recordState = record,
        tabState = tab,
        linkTextState = linkUrl,
        pdfUrlState = pdfPath,
        imageListState = images,
    )
    record.setRecord(next)
    saving.setSaving(true)
    // An empty value gives an empty payload string rather than JSON. Otherwise linkedMapOf keeps
    // "name" before "value", with the value serialized as a JSON array.
    val payload = if (next.value.isEmpty()) {
        ""
    } else {
        JSONObject(
            linkedMapOf(
                "name" to next.name,
                "value" to JSONArray(next.value),
            )
        ).toString()
    }
    // Shared by the server path and the local path. The same payload goes out under both keys
    // "claimSettlement" and "value", but only when a callback id is set.
    fun onSaved() {
        if (params.callbackId.isNotBlank()) {
            EventUtil.fire(
                params.callbackId,
                mapOf(
                    "claimSettlement" to payload,
                    "value" to payload,
                ),
            )
        }
        Uni.showSuccessToast("保存成功")
    }
    // With a positive bill id the payload goes to fetchSaveResponse on the IO dispatcher. With
    // zero or a negative id nothing is sent, and the caller gets the data only through the
    // callback event.
    if (params.billId > 0L) {
        scope.launch {
            try {
                Uni.showLoading("请稍候...")
                val raw = withContext(Dispatchers.IO) {
                    fetchSaveResponse(params, payload)
                }
                Uni.hideLoading()
                // On a non-200 code it shows the server's msg, or the fallback text, and stays on
                // the page without calling finishPage.
                if (responseCode(raw) != 200) {
                    Uni.showFailToast(asString(raw["msg"], "保存失败"))
                    return@launch
                }
                onSaved()
                // The success toast stays up for one second before finishPage runs with saveUrl
                // and onBack.
                delay(1000)
                finishPage(saveUrl, onBack)
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Exception) {
                Uni.hideLoading()
                logger.error("[ClaimSettlement] save failed", e.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    } else {
        scope.launch {
            onSaved()
            finishPage(saveUrl, onBack)
        }
    }
}

/**
 * Leaves edit mode with no permission check and resets the tab to the stored content. An "img"
 * record with no images but a PDF or link is renamed "link", so it falls back to that content.
 */
private fun onCancelTap(
    saving: MutableState<Boolean>,
    editMode: MutableState<Boolean>,
    record: MutableState<ClaimSettlementData>,
    images: MutableState<List<String>>,
    pdfPath: MutableState<String>,
    linkUrl: MutableState<String>,
    tab: MutableIntState,
) {
    saving.setSaving(true)
    editMode.setEditMode(false)
    if (record.getRecord().name == "img" && images.getImages().isEmpty() && (pdfPath.getPdfPath().isNotBlank() || linkUrl.getLinkUrl().isNotBlank())) {
        record.setRecord(record.getRecord().copy(name = "link"))
    }
    if (record.getRecord().name == "link") {
        tab.setTab(
            when {
                // Unlike enterModifyMode, link text wins over a PDF here: with both set, the tab
                // becomes 2. With neither set, the tab stays as it is.
                linkUrl.getLinkUrl().isNotBlank() -> LinkTab
                pdfPath.getPdfPath().isNotBlank() -> 3
                else -> tab.getTab()
            }
        )
    } else {
        tab.setTab(1)
    }
}

/**
 * With a bill id, a record that has data and is not being edited is shared. Without a bill id, the
 * same case enters edit mode instead. Every other case saves.
 */
private fun onPrimaryRightTap(
    params: ClaimSettlementPageParams,
    record: MutableState<ClaimSettlementData>,
    editMode: MutableState<Boolean>,
    scope: CoroutineScope,
    permissionLoading: MutableState<Boolean>,
    tab: MutableIntState,
    pdfPath: MutableState<String>,
    linkUrl: MutableState<String>,
    images: MutableState<List<String>>,
    saving: MutableState<Boolean>,
    saveUrl: String,
    onBack: () -> Unit,
    shareImages: MutableState<List<String>>,
    shareAutoOpen: MutableState<Boolean>,
    shareDrawerController: ShareDrawerController,
    onShare: (String, Map<String, Any>) -> Unit,
    shareText: MutableState<String>,
    sharing: MutableState<Boolean>,
) {
    if (params.billId > 0L) {
        if (record.hasRecordData() && !editMode.isEditMode()) {
            share(
                params = params,
                scope = scope,
                shareImages = shareImages,
                shareAutoOpen = shareAutoOpen,
                shareDrawerController = shareDrawerController,
                onShare = onShare,
                saveUrl = saveUrl,
                tab = tab,
                record = record,
                pdfPath = pdfPath,
                linkUrl = linkUrl,
                images = images,
                saving = saving,
                editMode = editMode,
                shareText = shareText,
                permissionLoading = permissionLoading,
                sharing = sharing,
            )
        } else {
            handleSaveTap(
                params = params,
                scope = scope,
                permissionLoading = permissionLoading,
                record = record,
                tab = tab,
                pdfPath = pdfPath,
                linkUrl = linkUrl,
                images = images,
                saving = saving,
                saveUrl = saveUrl,
                onBack = onBack,
            )
        }
    } else {
        if (record.hasRecordData() && !editMode.isEditMode()) {
            enterModifyMode(editMode, params, permissionLoading, record, linkUrl, tab, pdfPath, images, saving)
        } else {
            handleSaveTap(
                params = params,
                scope = scope,
                permissionLoading = permissionLoading,
                record = record,
                tab = tab,
                pdfPath = pdfPath,
                linkUrl = linkUrl,
                images = images,
                saving = saving,
                saveUrl = saveUrl,
                onBack = onBack,
            )
        }
    }
}

/**
 * Forwards to enterModifyMode unchanged.
 */
private fun onSecondaryRightTap(
    editMode: MutableState<Boolean>,
    params: ClaimSettlementPageParams,
    permissionLoading: MutableState<Boolean>,
    record: MutableState<ClaimSettlementData>,
    linkUrl: MutableState<String>,
    tab: MutableIntState,
    pdfPath: MutableState<String>,
    images: MutableState<List<String>>,
    saving: MutableState<Boolean>,
) {
    enterModifyMode(editMode, params, permissionLoading, record, linkUrl, tab, pdfPath, images, saving)
}

/**
 * Changes only the tab and the record name: 2 or 3 gives "link", and any other index, such as 1,
 * gives "img". The record value is left alone until a save syncs it from the tab. There is no
 * permission check.
 */
internal fun switchTab(
    tab: MutableIntState,
    record: MutableState<ClaimSettlementData>,
    nextTab: Int,
) {
    tab.setTab(nextTab)
    record.setRecord(
        record.getRecord().copy(
            name = when (nextTab) {
                2, 3 -> "link"
                else -> "img"
            }
        )
    )
}

/**
 * Opens the file chooser for one PDF and keeps the first path. Upload runs in the caller's scope,
 * and uploadPdfFile is handed the pdfPath state.
 */
private fun uploadPdf(
    params: ClaimSettlementPageParams,
    permissionLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    pdfPath: MutableState<String>,
) {
    if (!checkModifyPermission(params, permissionLoading)) return
    Uni.chooseFile(1, "application/pdf") { files ->
        val filePath = files.firstOrNull() ?: ""
        // A cancelled or empty pick returns without launching a coroutine.
        if (filePath.isBlank()) return@chooseFile
        scope.launch {
            uploadPdfFile(
                filePath = filePath,
                pdfPath = pdfPath,
            )
        }
    }
}

/**
 * Clears only the local pdfPath state, and only after the user confirms the dialog.
 */
private fun deletePdf(
    params: ClaimSettlementPageParams,
    permissionLoading: MutableState<Boolean>,
    pdfPath: MutableState<String>,
) {
    if (!checkModifyPermission(params, permissionLoading)) return
    Uni.showModal(
        content = "确定删除PDF文件吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (result.confirm) pdfPath.setPdfPath("")
    }
}

private fun chooseImages(
    uploadingItems: List<CoordinatedImageUpload>,
    images: MutableState<List<String>>,
    params: ClaimSettlementPageParams,
    permissionLoading: MutableState<Boolean>,
    settlementUploadKey: String,
) {
    // At most 30 images in total, counting uploads still in progress.
    val remain = 30 - images.getImages().size - uploadingItems.size
    // The permission check is evaluated first, so it runs even when no slots remain. Example: 20
    // images and 5 uploads give a remain of 5, while 30 in total gives 0, which returns.
    if (!checkModifyPermission(params, permissionLoading) || remain <= 0) return
    Uni.chooseImage(remain) { uris ->
        if (uris.isEmpty()) return@chooseImage
        // take(remain) trims a pick that is larger than requested. The uris are queued in the
        // coordinator under settlementUploadKey, and images is not changed here.
        ReliableImageUploadCoordinator.enqueue(settlementUploadKey, uris.take(remain))
    }
}

/**
 * Re-queues one item, identified by itemKey, within the same upload-key group, after the
 * permission check.
 */
private fun retryImage(
    settlementUploadKey: String,
    params: ClaimSettlementPageParams,
    permissionLoading: MutableState<Boolean>,
    itemKey: String,
) {
    if (!checkModifyPermission(params, permissionLoading)) return
    ReliableImageUploadCoordinator.retry(settlementUploadKey, itemKey)
}
