package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun uploadImages(uploadKey: String, uris: List<String>, maxCount: Int) {
    // An empty pick or no free slot enqueues nothing.
    if (uris.isEmpty() || maxCount <= 0) return
    // Only the first maxCount picks are queued. With 2 slots left and 4 chosen, the last 2 are
    // dropped.
    ReliableImageUploadCoordinator.enqueue(uploadKey, uris.take(maxCount))
}

private fun chooseImages(
    routeState: InsurancePolicyRouteState,
    imageUrls: MutableState<List<String>>,
    uploading: List<CoordinatedImageUpload>,
    uploadKey: String,
    isEditing: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, isEditing)) return
    // At most 5 photos in total, counting those still uploading
    val remain = 5 - imageUrls.value.size - uploading.size
    // remain is fixed when the sheet opens. Both callbacks below cap uploads by this captured
    // value, not by a recount after the pick.
    if (remain <= 0) return
    Uni.showActionSheet(
        listOf("拍摄", "从手机相册选择"),
        "取消",
        onSuccess = { result ->
            when (result.tapIndex) {
                // A blank path means no photo was taken, so nothing is uploaded.
                0 -> Uni.takePhoto { path ->
                    if (path.isNotBlank()) uploadImages(uploadKey, listOf(path), remain)
                }
                1 -> Uni.chooseImage(
                    remain,
                    listOf("album")
                ) { paths ->
                    uploadImages(uploadKey, paths, remain)
                }
            }
        }
    )
}

private fun retryImage(
    routeState: InsurancePolicyRouteState,
    isEditing: MutableState<Boolean>,
    uploadKey: String,
    imageUri: String
) {
    // Retrying counts as a change, so it needs the same edit permission as adding or deleting.
    if (!checkModifyPermission(routeState, isEditing)) return
    ReliableImageUploadCoordinator.retry(uploadKey, imageUri)
}

private fun previewImage(
    uploadKey: String,
    policyData: MutableState<InsurancePolicyData?>,
    imageUrls: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    draftName: MutableState<String>,
    draftNote: MutableState<String>,
    isDirty: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    isUploading: MutableState<Boolean>,
    onNavigate: State<(String, Map<String, Any>?) -> Unit>,
    index: Int
) {
    Uni.hideKeyboard()
    // An out-of-range index opens no preview.
    if (index !in imageUrls.value.indices) return
    navigateChild(
        uploadKey, isEditing, policyData, selectedIndex, draftName, draftNote, imageUrls, isSaving, isDirty, isUploading,
        onNavigate,
        "pages/common/image-preview/image-preview",
        mapOf(
            "urls" to imageUrls.value,
            "index" to index,
            "showDelete" to false,
            "delAuth" to false
        )
    )
}

private fun deleteImage(
    routeState: InsurancePolicyRouteState,
    isEditing: MutableState<Boolean>,
    imageUrls: MutableState<List<String>>,
    index: Int
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, isEditing)) return
    if (index !in imageUrls.value.indices) return
    Uni.showModal(
        confirmText = "确定",
        cancelText = "取消",
        content = "确定删除这张照片吗？",
        showCancel = true
    ) { result ->
        if (result.confirm) {
            // This removes by position and assigns a new list, so the state sees the change.
            imageUrls.value = imageUrls.value.filterIndexed { currentIndex, _ -> currentIndex != index }
        }
    }
}

private fun sharePolicy(routeState: InsurancePolicyRouteState, scope: CoroutineScope) {
    // A billId of 0 marks a record that is not saved yet. Sharing needs a saved one.
    if (routeState.billId == 0L) {
        Uni.showToast("未保存车辆无法分享")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            // The request runs on IO. The toasts and the share sheet after it run back in the
            // caller's scope.
            val resp = withContext(Dispatchers.IO) {
                sharePolicyResponse(routeState)
            }
            // The loader is hidden before the response code is checked, so it closes on both the
            // failure and the success paths.
            Uni.hideLoading()
            if (resp.responseCode() != 200) {
                Uni.showFailToast(resp.responseMessage("分享失败"))
                return@launch
            }
            val data = resp["data"].toInsurancePolicyShareData()
            // The share sheet needs a link. A blank href stops here, even when the response code
            // is 200.
            if (data.href.isBlank()) {
                Uni.showToast("分享链接为空")
                return@launch
            }
            systemShareService.share(
                ShareContent(
                    shareType = ShareType.LINK,
                    title = data.title,
                    content = data.summary,
                    href = data.href,
                    shareImageUrl = data.imageUrl
                )
            )
        } catch (error: Exception) {
            // An exception can skip the hideLoading above, so the loader is closed again here.
            Uni.hideLoading()
            logger.error("[InsurancePolicy] share failed", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private val logger = Logger("BookCarInsurancePolicy")

private fun onPrimaryRightTap(
    isDirty: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    isUploading: MutableState<Boolean>,
    uploadKey: String,
    routeState: InsurancePolicyRouteState,
    policyData: MutableState<InsurancePolicyData?>,
    scope: CoroutineScope,
    selectedIndex: MutableIntState,
    draftName: MutableState<String>,
    draftNote: MutableState<String>,
    imageUrls: MutableState<List<String>>,
    onSave: State<() -> Unit>
) {
    Uni.hideKeyboard()
    // Saved policy outside edit mode: the primary action shares it
    if (hasPolicyData(policyData) && !isEditing.value) {
        sharePolicy(routeState, scope)
        return
    }
    // For a new policy or in edit mode, the same button saves instead of sharing.
    handleSaveTap(
        scope,
        isDirty,
        routeState,
        isSaving,
        policyData,
        selectedIndex,
        draftName,
        draftNote,
        imageUrls,
        isUploading,
        uploadKey,
        onSave
    )
}

@Composable
private fun InsurancePolicyPageNavRight(
    policyData: MutableState<InsurancePolicyData?>,
    isEditing: MutableState<Boolean>,
    isDirty: MutableState<Boolean>,
    routeState: InsurancePolicyRouteState,
    isSaving: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    draftName: MutableState<String>,
    draftNote: MutableState<String>,
    imageUrls: MutableState<List<String>>,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    uploadKey: String,
    onSave: State<() -> Unit>,
    policySnapshot: MutableState<InsurancePolicyData?>
) {
    // The button text and whether the modify button shows both come from policyData and isEditing.
    // They therefore switch along with the primary action's share/save choice.
    InsurancePolicyNavRight(
        navPrimaryText(policyData, isEditing),
        showNavModifyButton(policyData, isEditing),
        {
            onPrimaryRightTap(
                isDirty,
                isSaving,
                isEditing,
                isUploading,
                uploadKey,
                routeState,
                policyData,
                scope,
                selectedIndex,
                draftName,
                draftNote,
                imageUrls,
                onSave
            )
        },
        {
            onModifyTap(
                isEditing,
                routeState,
                isSaving,
                policyData,
                draftNote,
                selectedIndex,
                draftName,
                policySnapshot,
                imageUrls,
                isUploading
            )
        }
    )
}
