package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun submitApply(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    form: MutableState<AskoffFormState>,
    logger: Logger,
    latestOnSubmitted: State<() -> Unit>
) {
    if (isSubmitting(submitting)) return
    // A positive askId takes precedence over the signed-in user's id
    val userId = formValue(form).askId.takeIf { it > 0 } ?: userService.user.userId
    val bookId = bookService.bookId
    if (userId <= 0L || bookId <= 0L) {
        Uni.showToast("用户或账本信息异常")
        return
    }

    scope.launch {
        setSubmitting(submitting, true)
        Uni.showLoading()
        try {
            val current = formValue(form)
            val request = AttendanceApplyAskoffRequest(
                userId = userId,
                bookId = bookId,
                startDate = current.startDate,
                endDate = current.endDate,
                reason = current.reason,
                imgList = current.imgList
            )
            val response = withContext(Dispatchers.IO) { requestAskoff(request) }
            if (responseCode(response) != 200) {
                Uni.showToast(messageText(response, "提交失败"))
                return@launch
            }
            Uni.showToast("提交成功")
            delay(1000)
            currentOnSubmitted(latestOnSubmitted).invoke()
        } catch (e: Exception) {
            logger.error("[AskoffApply] submit error", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            setSubmitting(submitting, false)
        }
    }
}

private fun onStartDatePicked(
    controller: LabelPickerController,
    manager: FocusManager,
    pickerState: MutableState<AskoffDatePickerType>,
    form: MutableState<AskoffFormState>
) {
    openDatePicker(controller, manager, pickerState, form, AskoffDatePickerType.Start)
}

private fun onEndDatePicked(
    controller: LabelPickerController,
    manager: FocusManager,
    pickerState: MutableState<AskoffDatePickerType>,
    form: MutableState<AskoffFormState>
) {
    openDatePicker(controller, manager, pickerState, form, AskoffDatePickerType.End)
}

private fun onReasonChanged(form: MutableState<AskoffFormState>, value: String) {
    setFormValue(form, formValue(form).copy(reason = value.take(500)))
}

private fun onImagePreview(manager: FocusManager, form: MutableState<AskoffFormState>, index: Int) {
    hideKeyboard(manager)
    val current = formValue(form)
    Uni.previewImage(current.imgList, index)
}

private fun onImageDelete(form: MutableState<AskoffFormState>, index: Int) {
    showDeleteImageModal {
        val next = formValue(form).imgList.toMutableList()
        if (index in next.indices) {
            next.removeAt(index)
            setFormValue(form, formValue(form).copy(imgList = next))
        }
    }
}

private fun onSubmitClicked(
    manager: FocusManager,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    form: MutableState<AskoffFormState>,
    logger: Logger,
    latestOnSubmitted: State<() -> Unit>
) {
    hideKeyboard(manager)
    Uni.showModal(
        title = "提示",
        content = "确定提交申请吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) submitApply(scope, submitting, form, logger, latestOnSubmitted)
        }
    )
}
