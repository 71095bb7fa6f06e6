package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file holds one part of the Askoff top-level functions: state readers and writers,
// the date-period picker update, and the image picking and uploading flow.
// Listed members used here and declared in other parts:
//   private fun showClearImagesModal(onConfirm: () -> Unit)
//   private fun buildDatePeriodPickerData(): List<PickerItem>
//   private fun resolveDatePeriodIndexes(value: String, data: List<PickerItem>): List<Int>
//   private fun PickerResult.toDatePeriodText(): String
//   private fun String.datePart(): String
//   private fun String.resolveImageSizeBytes(): Long
//   private fun writeForm(state: MutableState<AskoffFormState>, value: AskoffFormState)
//   private fun writeDatePickerType(state: MutableState<AskoffDatePickerType>, type: AskoffDatePickerType)

internal fun noOpUnit() = Unit

private fun readForm(state: MutableState<AskoffFormState>): AskoffFormState = state.value

private fun readManagers(state: MutableState<List<AskoffManager>>): List<AskoffManager> = state.value

private fun readDeptCompat(state: MutableState<Long>): Long = state.value

private fun writeDeptCompat(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readDatePickerType(state: MutableState<AskoffDatePickerType>): AskoffDatePickerType = state.value

private fun readModalShow(state: MutableState<Boolean>): Boolean = state.value

private fun writeModalShow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun hideKeyboard(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

/** 更新离开申请的开始或结束日期，保持开始日不晚于结束日 */
private fun updateDateByPicker(
    pickerType: MutableState<AskoffDatePickerType>,
    form: MutableState<AskoffFormState>,
    result: PickerResult
) {
    val value = result.toDatePeriodText()
    // A blank picker result leaves both dates untouched.
    if (value.isBlank()) return
    writeForm(form, when (readDatePickerType(pickerType)) {
        AskoffDatePickerType.Start -> {
            val next = readForm(form).copy(startDate = value)
            // Date parts are compared as strings; a start after the end pulls the end up to the
            // same value, so the range never inverts.
            if (value.datePart() > next.endDate.datePart()) next.copy(endDate = value) else next
        }
        AskoffDatePickerType.End -> {
            val next = readForm(form).copy(endDate = value)
            // Likewise, an end before the start moves the start down to match.
            if (value.datePart() < next.startDate.datePart()) next.copy(startDate = value) else next
        }
    })
}

private fun openDatePicker(
    labelPickerController: LabelPickerController,
    focusManager: FocusManager,
    pickerType: MutableState<AskoffDatePickerType>,
    form: MutableState<AskoffFormState>,
    type: AskoffDatePickerType
) {
    hideKeyboard(focusManager)
    // The type is stored before opening because onConfirm reads it when the picker confirms, not
    // when it opens.
    writeDatePickerType(pickerType, type)
    val currentValue = if (type == AskoffDatePickerType.Start) readForm(form).startDate else readForm(form).endDate
    val pickerData = buildDatePeriodPickerData()
    labelPickerController.open(
        LabelPickerOptions(
            data = pickerData,
            defaultValue = resolveDatePeriodIndexes(currentValue, pickerData),
            onConfirm = { result -> updateDateByPicker(pickerType, form, result) }
        )
    )
}

/** 处理已选图片，过滤过大的图片后逐张上传 */
private fun uploadImages(
    scope: CoroutineScope,
    form: MutableState<AskoffFormState>,
    logger: Logger,
    localPaths: List<String>
) {
    // At most 5 images; with 3 already present only the first 2 picked paths are kept. When full,
    // the user is offered clearing the list instead.
    val remainingCount = 5 - readForm(form).imgList.size
    if (remainingCount <= 0) {
        showClearImagesModal {
            writeForm(form, readForm(form).copy(imgList = emptyList()))
        }
        return
    }
    val imagePaths = localPaths.take(remainingCount)
    if (imagePaths.isEmpty()) return

    scope.launch {
        // The limit is 20 * 1024 * 1024 = 20,971,520 bytes; a file of exactly that size is
        // rejected.
        val validImagePaths = imagePaths.filter { imagePath ->
            imagePath.resolveImageSizeBytes() < 20 * 1024 * 1024L
        }
        val skippedCount = imagePaths.size - validImagePaths.size
        if (skippedCount > 0) {
            Uni.showToast("有${skippedCount}张照片太大未成功")
        }
        if (validImagePaths.isEmpty()) return@launch
        // The list is copied once here and written back only after every upload finishes, so an
        // exception mid-batch leaves the form's images unchanged and drops the ones already
        // uploaded.
        val uploadedList = readForm(form).imgList.toMutableList()
        try {
            validImagePaths.forEachIndexed { index, imagePath ->
                Uni.showLoading("正在上传(${index + 1}/${validImagePaths.size})...")
                val uploaded = withContext(Dispatchers.IO) { uploadImage(imagePath) }
                // Blank upload results are dropped, and the working list is held to 5 entries.
                if (uploaded.isNotBlank() && uploadedList.size < 5) uploadedList.add(uploaded)
            }
            writeForm(form, readForm(form).copy(imgList = uploadedList))
        } catch (e: Exception) {
            logger.error("[AskoffApply] upload image error", message = e.message.orEmpty())
            Uni.showToast("上传失败，请稍后再试")
        } finally {
            // Runs on success and on failure, so the loading overlay is always hidden.
            Uni.hideLoading()
        }
    }
}

private fun chooseImage(
    focusManager: FocusManager,
    form: MutableState<AskoffFormState>,
    scope: CoroutineScope,
    logger: Logger
) {
    hideKeyboard(focusManager)
    if (readForm(form).imgList.size >= 5) {
        showClearImagesModal {
            writeForm(form, readForm(form).copy(imgList = emptyList()))
        }
        return
    }

    Uni.chooseImage(5 - readForm(form).imgList.size) { uris ->
        uploadImages(scope, form, logger, uris)
    }
}
