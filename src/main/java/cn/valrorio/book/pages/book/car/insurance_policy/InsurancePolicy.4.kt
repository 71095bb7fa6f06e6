package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarInsurancePolicy")

private val localPdfWatermark = Color(0x16FF5C5C)

private fun resolveInsurancePolicyRouteState(
    rawBillId: String,
    rawCarId: String,
    rawCarInsuranceRecordId: String,
    rawDataType: String,
    rawType: String
): InsurancePolicyRouteState {
    // Unparsable ids fall back to 0, so a missing billId (0) later means the policy is kept
    // locally only. A blank type becomes "car_body", and a blank dataType counts as "normal", so
    // editing is allowed unless another dataType is passed.
    return InsurancePolicyRouteState(
        billId = rawBillId.toLongOrNull() ?: 0L,
        carId = rawCarId.toIntOrNull() ?: 0,
        carInsuranceRecordId = rawCarInsuranceRecordId.toIntOrNull() ?: 0,
        type = rawType.ifBlank { "car_body" },
        canUpdate = rawDataType.ifBlank { "normal" } == "normal"
    )
}

//region 读写辅助

private fun readPolicyData(state: MutableState<InsurancePolicyData>): InsurancePolicyData = state.value

private fun writePolicyData(state: MutableState<InsurancePolicyData>, data: InsurancePolicyData) { state.value = data }

private fun readFileList(state: MutableState<List<String>>): List<String> = state.value

private fun writeFileList(state: MutableState<List<String>>, values: List<String>) { state.value = values }

private fun readPdfPath(state: MutableState<String>): String = state.value

private fun writePdfPath(state: MutableState<String>, value: String) { state.value = value }

private fun readEditing(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isLinkSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLinkSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLinkInput(state: MutableState<String>): String = state.value

private fun writeLinkInput(state: MutableState<String>, value: String) { state.value = value }

private fun readPageStep(state: MutableIntState): Int = state.intValue

private fun setPageStep(state: MutableIntState, value: Int) { state.intValue = value }

//endregion

//region 保存完成/返回回调

private fun currentPolicyValue(
    policyData: MutableState<InsurancePolicyData>,
    pageStep: MutableIntState,
    linkInput: MutableState<String>,
    pdfPath: MutableState<String>,
    fileList: MutableState<List<String>>
): InsurancePolicyData {
    val current = readPolicyData(policyData)
    // The stored name wins only if its own source has content. Otherwise pageStep picks the kind
    // (1 img, 2 link, 3 pdf). With none of these, the name is cleared but the value is kept.
    return when {
        current.name == "img" && readFileList(fileList).isNotEmpty() -> current.copy(name = "img")
        current.name == "link" && readLinkInput(linkInput).isNotBlank() -> current.copy(name = "link")
        current.name == "pdf" && readPdfPath(pdfPath).isNotBlank() -> current.copy(name = "pdf")
        readPageStep(pageStep) == 1 -> current.copy(name = "img")
        readPageStep(pageStep) == 2 -> current.copy(name = "link")
        readPageStep(pageStep) == 3 -> current.copy(name = "pdf")
        else -> InsurancePolicyData(value = current.value, name = "")
    }
}

private fun finishPage(pageCacheKey: String, latestOnBack: State<() -> Unit>) {
    // The page is marked saved before going back, so leaving does not count as unsaved.
    PageCacheUtil.markSaved(pageCacheKey)
    latestOnBack.value.invoke()
}

private fun checkModifyPermission(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>
): Boolean {
    // Both the runtime canEdit flag and the route's canUpdate must allow it. On refusal a warning
    // toast is shown and callers abort.
    if (canEdit.value && routeState.canUpdate) return true
    Uni.showWarningToast("无权限操作")
    return false
}

private fun triggerSaveCallback(routeState: InsurancePolicyRouteState, value: String) {
    // Listeners must register the same key, built from carId and type, or they never receive the
    // saved value.
    Callback.trigger(
        name = "insurancePolicy_save_${routeState.carId}_${routeState.type}",
        data = value.ifBlank { "" }
    )
}

/**
 * The code may arrive as a number or a numeric string. Missing or unparsable codes map to 0, which
 * the save path treats as a failure because it is not 200.
 */
private fun responseCode(response: Map<String, Any>): Int =
    when (val value = (response["code"] as? Number)?.toInt() ?: (response["code"] as? String)?.toIntOrNull()) {
        null -> 0
        else -> value
    }

/**
 * A blank msg or message also falls back, so a toast is never empty.
 */
private fun responseMessage(response: Map<String, Any>, fallback: String): String =
    (response["msg"] as? String ?: response["message"] as? String ?: fallback).ifBlank { fallback }

//endregion

private fun handleSaveTap(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    policyData: MutableState<InsurancePolicyData>,
    pageStep: MutableIntState,
    linkInput: MutableState<String>,
    pdfPath: MutableState<String>,
    fileList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    pageCacheKey: String,
    latestOnBack: State<() -> Unit>
) {
    // A tap while a save is in flight is ignored, so the API is never called twice at once.
    if (isSaving(savingState) || !checkModifyPermission(routeState, canEdit)) return

    val nextPolicy = currentPolicyValue(policyData, pageStep, linkInput, pdfPath, fileList)
    // An empty policy value is sent to listeners as "" rather than as a JSON object with empty
    // fields.
    val value = if (nextPolicy.value.isEmpty()) "" else nextPolicy.toJsonString()

    fun onSaved() {
        writePolicyData(policyData, nextPolicy)
        isSave.value = true
        triggerSaveCallback(routeState, value)
        Uni.showSuccessToast("保存成功")
    }

    // With no bill id the network step is skipped and the save succeeds at once.
    scope.launch {
        // Without a bill the policy is only kept locally
        if (routeState.billId > 0L) {
            setSaving(savingState, true)
            try {
                Uni.showLoading("请稍候...")
                // Only the exact type "交强险" is compulsory, so the default "car_body" never is.
                val isCompulsory = routeState.type == "交强险"
                val response = withContext(Dispatchers.IO) {
                    InsurancePolicyApi.save(
                        billId = routeState.billId,
                        isCompulsory = isCompulsory,
                        policy = nextPolicy
                    )
                }
                Uni.hideLoading()
                // On a non-200 code the page stays open and local state is left unchanged.
                if (responseCode(response) != 200) {
                    Uni.showFailToast(responseMessage(response, "保存失败"))
                    return@launch
                }
            } catch (e: Exception) {
                Uni.hideLoading()
                logger.error("[InsurancePolicy] save failed", e.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
                return@launch
            } finally {
                // Runs even on the early returns, so the saving flag is always cleared.
                setSaving(savingState, false)
            }
        }
        onSaved()
        // Gives the success toast time to show before the page closes.
        delay(1000L)
        finishPage(pageCacheKey, latestOnBack)
    }
}

private fun onCancelTap(
    isSave: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    policyData: MutableState<InsurancePolicyData>,
    fileList: MutableState<List<String>>,
    linkInput: MutableState<String>,
    pdfPath: MutableState<String>,
    pageStep: MutableIntState,
    linkParsed: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    isSave.value = true
    writeEditing(isEditing, false)
    // An "img" policy with no files falls back to "link" when a link or PDF path is present.
    if (readPolicyData(policyData).name == "img" &&
        readFileList(fileList).isEmpty() &&
        (readLinkInput(linkInput).isNotBlank() || readPdfPath(pdfPath).isNotBlank())
    ) {
        writePolicyData(policyData, readPolicyData(policyData).copy(name = "link"))
    }
    // A link with input restores the parsed link view (step 2). A link without input goes to step
    // 0. Every other kind goes to step 1.
    if (readPolicyData(policyData).name == "link") {
        if (readLinkInput(linkInput).isNotBlank()) {
            setPageStep(pageStep, 2)
            linkParsed.value = true
            return
        }
        setPageStep(pageStep, 0)
        return
    }
    setPageStep(pageStep, 1)
}

private fun uploadPdf(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    scope: CoroutineScope,
    pdfPath: MutableState<String>
) {
    if (!checkModifyPermission(routeState, canEdit)) return
    Uni.chooseFile(1, "application/pdf") { files ->
        val path = files.firstOrNull() ?: ""
        // Cancelling the picker yields no path, and then nothing is uploaded.
        if (path.isBlank()) return@chooseFile
        scope.launch {
            val url = withContext(Dispatchers.IO) { InsurancePolicyApi.uploadPdf(path) }
            writePdfPath(pdfPath, url)
        }
    }
}

private fun deletePdf(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    pdfPath: MutableState<String>
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, canEdit)) return
    Uni.showModal(
        content = "确定删除PDF文件吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            writePdfPath(pdfPath, "")
        }
    }
}

private fun pasteLink(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    linkInput: MutableState<String>,
    linkParsed: MutableState<Boolean>,
    pageStep: MutableIntState,
    policyData: MutableState<InsurancePolicyData>
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, canEdit)) return
    // A failed clipboard read is treated like an empty clipboard.
    val text = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (text.isBlank()) {
        Uni.showToast("暂无粘贴内容")
        return
    }
    Uni.showModal(
        content = "电子保单链接\n$text",
        showCancel = true,
        cancelText = "删除",
        confirmText = "粘贴"
    ) { result: UniShowModalResult ->
        if (result.confirm && text.isHttpUrl()) {
            writeLinkInput(linkInput, text)
            linkParsed.value = true
            setPageStep(pageStep, 2)
            writePolicyData(policyData, readPolicyData(policyData).copy(name = "link"))
        } else if (result.confirm) {
            Uni.showToast("您粘贴的不是电子保单链接")
        } else if (result.cancel) {
            writeLinkInput(linkInput, "")
        }
    }
}
