/*
 * Drives a leave-request form held in one MutableState<AskoffFormState>: pickers, text input and
 * image actions each read the current form and write back a modified copy, so every change
 * replaces the whole value. Date picks go through openDatePicker, which records which end is being
 * edited before the picker opens, and then updateDateByPicker, which keeps the start no later than
 * the end. Images are chosen, size-filtered and uploaded one by one on the IO dispatcher, with at
 * most five in all. Submission asks for confirmation, uses a shared submitting flag against double
 * submits, posts the form and then calls the latest completion callback. The composables draw the
 * reason box, image row, approver list and submit bar, while ensureGroupId and getManagers fetch
 * approver data and return 0 or an empty list on any failure.
 */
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
import androidx.compose.runtime.State
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.ImageThumb
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.components.PickerItem
import java.time.LocalDate

// Askoff top-level functions: state readers and writers, the date-period picker update, and the
// image picking and uploading flow.

internal fun noOpUnit() = Unit

/**
 * Thin readers and writers over the MutableState holders; every form change below is a readForm
 * followed by a copy written back to form.value.
 */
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

/**
 * Clears Compose focus and also asks Uni to hide the system keyboard; the date picker, image
 * chooser, preview and submit actions call this first so the keyboard does not cover the dialog
 * that follows.
 */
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
    // A blank picker result leaves the form unchanged.
    val value = result.toDatePeriodText()
    if (value.isBlank()) return
    // The when reads pickerType at confirm time, so openDatePicker must set it before opening.
    // Dates are compared as text on their date part, which orders correctly for zero-padded
    // year-month-day values: with end 2024-03-10, picking start 2024-03-12 moves the end to
    // 2024-03-12 as well.
    form.value = when (readDatePickerType(pickerType)) {
        AskoffDatePickerType.Start -> {
            val next = readForm(form).copy(startDate = value)
            if (value.datePart() > next.endDate.datePart()) next.copy(endDate = value) else next
        }
        // Mirror case: an end date earlier than the start pulls the start back to the same day.
        AskoffDatePickerType.End -> {
            val next = readForm(form).copy(endDate = value)
            if (value.datePart() < next.startDate.datePart()) next.copy(startDate = value) else next
        }
    }
}

private fun openDatePicker(
    labelPickerController: LabelPickerController,
    focusManager: FocusManager,
    pickerType: MutableState<AskoffDatePickerType>,
    form: MutableState<AskoffFormState>,
    type: AskoffDatePickerType
) {
    hideKeyboard(focusManager)
    // Must be set before open, because the onConfirm callback reads it later to decide which date
    // to update.
    pickerType.value = type
    val currentValue = if (type == AskoffDatePickerType.Start) readForm(form).startDate else readForm(form).endDate
    // Rebuilt on each opening, so the year range follows the current year.
    val pickerData = buildDatePeriodPickerData()
    // The picker opens on the indexes of the current start or end date; parts that do not match
    // fall back to index 0.
    labelPickerController.open(
        LabelPickerOptions(
            data = pickerData,
            value = resolveDatePeriodIndexes(currentValue, pickerData),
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
    // Five images is the cap. When it is already reached, the user is offered to clear all
    // attached images instead; otherwise only the remaining slots are used, e.g. with 3 attached
    // only the first 2 chosen paths are kept.
    val remainingCount = 5 - readForm(form).imgList.size
    if (remainingCount <= 0) {
        showClearImagesModal {
            form.value = readForm(form).copy(imgList = emptyList())
        }
        return
    }
    val imagePaths = localPaths.take(remainingCount)
    // Nothing chosen means no coroutine is launched.
    if (imagePaths.isEmpty()) return

    scope.launch {
        // Files of 20 MiB (20 * 1024 * 1024 = 20,971,520 bytes) or more are dropped before any
        // upload, and the number dropped is reported in a single toast.
        val validImagePaths = imagePaths.filter { imagePath ->
            imagePath.resolveImageSizeBytes() < 20 * 1024 * 1024L
        }
        val skippedCount = imagePaths.size - validImagePaths.size
        if (skippedCount > 0) {
            Uni.showToast("有${skippedCount}张照片太大未成功")
        }
        if (validImagePaths.isEmpty()) return@launch
        // Starts from a snapshot of the current list; uploaded URLs are appended and written back
        // once after the whole loop, so an exception on any image means none of that batch is
        // stored.
        val uploadedList = readForm(form).imgList.toMutableList()
        try {
            // Uploads run one after another on the IO dispatcher, with the loading text showing
            // progress such as 2/3. Blank results are dropped and the list is capped at five again
            // here.
            validImagePaths.forEachIndexed { index, imagePath ->
                Uni.showLoading("正在上传(${index + 1}/${validImagePaths.size})...")
                val uploaded = withContext(Dispatchers.IO) { uploadAskoffImage(imagePath) }
                if (uploaded.isNotBlank() && uploadedList.size < 5) uploadedList.add(uploaded)
            }
            form.value = readForm(form).copy(imgList = uploadedList)
        } catch (e: Exception) {
            logger.error("[AskoffApply] upload image error", e.message.orEmpty())
            Uni.showToast("上传失败，请稍后再试")
        } finally {
            // Runs on success and failure alike, so the loading overlay from the loop is always
            // removed.
            Uni.hideLoading()
        }
    }
}

internal fun chooseImage(
    focusManager: FocusManager,
    form: MutableState<AskoffFormState>,
    scope: CoroutineScope,
    logger: Logger
) {
    hideKeyboard(focusManager)
    // Same full-list check as uploadImages, done before the chooser opens.
    if (readForm(form).imgList.size >= 5) {
        showClearImagesModal {
            form.value = readForm(form).copy(imgList = emptyList())
        }
        return
    }

    // Asks the chooser for at most the remaining slots; uploadImages checks the count again
    // against the form as it is when the callback arrives.
    Uni.chooseImage(5 - readForm(form).imgList.size) { uris ->
        uploadImages(scope, form, logger, uris)
    }
}

private fun submitApply(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    form: MutableState<AskoffFormState>,
    logger: Logger,
    latestOnSubmitted: State<() -> Unit>
) {
    // Ignores a click while a submission is running; the flag is set inside the launched coroutine
    // and cleared in its finally block.
    if (submitting.value) return
    // A positive askId takes precedence over the signed-in user's id
    val userId = readForm(form).askId.takeIf { it > 0 } ?: userService.user.userId
    val bookId = bookService.bookId
    // Both ids must be positive; otherwise a toast is shown and nothing is sent.
    if (userId <= 0L || bookId <= 0L) {
        Uni.showToast("用户或账本信息异常")
        return
    }

    scope.launch {
        submitting.value = true
        Uni.showLoading()
        try {
            // The form is read inside the coroutine, so the request carries the values present at
            // send time.
            val current = readForm(form)
            val request = AttendanceApplyAskoffRequest(
                userId = userId,
                bookId = bookId,
                startDate = current.startDate,
                endDate = current.endDate,
                reason = current.reason,
                imgList = current.imgList
            )
            val response = withContext(Dispatchers.IO) { postAskoffApply(request) }
            // Any code other than 200 shows the server message, with a fixed fallback text, and
            // returns; finally still hides the loading overlay and resets submitting.
            if (response.responseCode() != 200) {
                Uni.showToast(response.messageText("提交失败"))
                return@launch
            }
            Uni.showToast("提交成功")
            // Waits one second so the success toast can be seen, then reads
            // latestOnSubmitted.value at call time, which gives the newest callback held by the
            // State rather than the one present when the click happened.
            delay(1000)
            latestOnSubmitted.value.invoke()
        } catch (e: Exception) {
            // Network or parsing exceptions are logged and turned into a generic toast.
            logger.error("[AskoffApply] submit error", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            submitting.value = false
        }
    }
}

/**
 * Opens the shared date picker in start mode; onEndDatePicked below does the same for the end
 * date.
 */
internal fun onStartDatePicked(
    controller: LabelPickerController,
    manager: FocusManager,
    pickerState: MutableState<AskoffDatePickerType>,
    form: MutableState<AskoffFormState>
) {
    openDatePicker(controller, manager, pickerState, form, AskoffDatePickerType.Start)
}

internal fun onEndDatePicked(
    controller: LabelPickerController,
    manager: FocusManager,
    pickerState: MutableState<AskoffDatePickerType>,
    form: MutableState<AskoffFormState>
) {
    openDatePicker(controller, manager, pickerState, form, AskoffDatePickerType.End)
}

internal fun onReasonChanged(form: MutableState<AskoffFormState>, value: String) {
    // Input is cut to its first 500 characters, so pasting longer text keeps only that prefix.
    form.value = readForm(form).copy(reason = value.take(500))
}

/**
 * Previews the whole attached list, starting at the tapped index.
 */
internal fun onImagePreview(manager: FocusManager, form: MutableState<AskoffFormState>, index: Int) {
    hideKeyboard(manager)
    val current = readForm(form)
    Uni.previewImage(current.imgList, index)
}

internal fun onImageDelete(form: MutableState<AskoffFormState>, index: Int) {
    // Removal happens only after the user confirms, and the index is checked against the list at
    // that moment, so an index that has gone out of range is ignored.
    showDeleteImageModal {
        val next = readForm(form).imgList.toMutableList()
        if (index in next.indices) {
            next.removeAt(index)
            form.value = readForm(form).copy(imgList = next)
        }
    }
}

internal fun onSubmitClicked(
    manager: FocusManager,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    form: MutableState<AskoffFormState>,
    logger: Logger,
    latestOnSubmitted: State<() -> Unit>
) {
    hideKeyboard(manager)
    // Submission starts only when the user confirms this dialog; cancelling does nothing.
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

// The leave-reason section: a header followed by a scrollable, editable text field inside a grey rounded box.
// Helpers used here that are declared elsewhere in this file:
//   private fun AskoffSectionHeader(title: String, subtitle: String? = ...)
//   private fun String.reasonHeightDp(): Int
@Composable
internal fun AskoffReasonSection(
    reason: String,
    onReasonChange: (String) -> Unit
) {
    // Header, then a white strip holding a grey rounded box 92% of the width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AskoffSectionHeader(title = "请假原因")
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(top = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The box height follows reasonHeightDp, so it grows with the text between 100 and 500
            // dp; beyond that the field scrolls vertically.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(reason.reasonHeightDp().dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(colorResource(id = R.color.color_F0F0F0))
                    .padding(5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Edits go straight to onReasonChange while the shown value comes only from the
                // reason parameter, so the caller must write the change back for the text to
                // update.
                BasicTextField(
                    value = reason,
                    onValueChange = onReasonChange,
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    textStyle = TextStyle(
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        lineHeight = 18.sp
                    ),
                    decorationBox = { innerTextField ->
                        // Placeholder shown while nothing has been typed
                        if (reason.isBlank()) {
                            Text(
                                text = "请输入请假原因",
                                color = colorResource(id = R.color.color_8B8B8B),
                                fontSize = displayService.getFontSize(15f).sp
                            )
                        }
                        innerTextField()
                    }
                )
            }
        }
    }
}

/*
 * Lays out the row of attached image thumbnails, each with a delete control,
 * and an add-image tile while fewer than five images are attached.
 */
@Composable
internal fun AskoffImagesSection(
    images: List<String>,
    onChoose: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit
) {

    // The outer row gives the 15 dp left inset; the inner row scrolls horizontally when thumbnails
    // exceed its 92% width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(65.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 5.dp), verticalAlignment = Alignment.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(65.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Tapping a thumbnail previews it by index; the small delete icon is drawn over the
            // top-right corner with its own click handler passing the same index to onDelete.
            images.forEachIndexed { idx, url ->
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clickable { onPreview(idx) },
                    contentAlignment = Alignment.TopEnd
                ) {
                    // thumbUrl adds a thumbnail style only to http or https URLs.
                    ImageThumb(
                        src = url.thumbUrl(),
                        imageWidth = 50.dp,
                        imageHeight = 50.dp,
                        objectFit = ContentScale.Fit
                    )
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .size(15.dp)
                            .clickable { onDelete(idx) }
                    )
                }
            }
            // The add tile disappears once five images are attached, the same cap the upload code
            // uses.
            if (images.size < 5) {
                Image(
                    painter = painterResource(R.drawable.upload_img),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(50.dp)
                        .clickable { onChoose() }
                )
            }
        }
    }
}

// Approver section of the leave-request page: a heading, then one row per approver
// with its portrait and name, and a note when there is more than one approver.
@Composable
internal fun AskoffApproverSection(managers: List<AskoffManager>) {
    // Heading, then one 45 dp row per approver inside a white column.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AskoffSectionHeader("请假审批人")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Rows are labelled from 1 in list order; the name sits on the right, bold, on one
            // line with an ellipsis.
            managers.forEachIndexed { index, manager ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92F)
                        .height(45.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "审批人${index + 1}",
                            color = colorResource(R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(13f).sp
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The portrait appears only for a non-blank portrait value.
                            if (manager.portrait.isNotBlank()) {
                                ApproverPortrait(manager.portrait)
                            }
                            Text(
                                text = manager.name,
                                color = colorResource(R.color.color_333333),
                                fontSize = getDisplayService().getFontSize(15f).sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.End,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The divider is aligned to the bottom of each row's Box, so it is drawn under
                    // the row content rather than after it.
                    HorizontalDivider(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        thickness = 0.5.dp,
                        color = colorResource(R.color.color_F0F0F0)
                    )
                }
            }
            // The note appears only when two or more approvers are listed.
            if (managers.size > 1) {
                Text(
                    text = "*提示：以上审批人均可审批。",
                    modifier = Modifier
                        .fillMaxWidth(0.907f)
                        .padding(top = 5.dp, bottom = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(10f).sp
                )
            }
        }
    }
}

/**
 * Bottom bar with a pill-shaped submit button, padded above the navigation bar. While submitting
 * is true the button switches to the pressed colour and its click handler is disabled, which
 * together with the check in submitApply blocks a second submission.
 */
@Composable
internal fun AskoffSubmitBar(
    submitting: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )

        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth(0.867f)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(if (submitting) R.color.color_pressed else R.color.color_C40000))
                .clickable(enabled = !submitting) { onClick() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "提交申请",
                color = colorResource(R.color.color_save_text),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

internal suspend fun ensureGroupId(routeGroupId: Long): Long {
    // A positive group id from the route is used as is, with no request.
    if (routeGroupId > 0L) return routeGroupId

    val userId = userService.user.userId
    val bookId = bookService.bookId
    // Without positive user and book ids the result is 0, which getManagers treats as no group.
    if (userId <= 0L || bookId <= 0L) return 0L

    return try {
        // The request sends group id 0; the reply is then searched for a real id.
        val response = httpManager.post<Map<String, Any?>>(
            url = "attendance/get/setting",
            data = mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "groupId" to 0L
            )
        )
        // A non-200 code, missing data, or no positive id at either level returns 0; any exception
        // also yields 0.
        if (response.responseCode() != 200) return 0L
        val data = response.responseData() ?: return 0L
        // Prefer the top-level group id, then the one inside the "setting" object.
        data.firstLong("groupId")
            .takeIf { it > 0L }
            ?: data.mapValue("setting")
                ?.let { it.firstLong("groupId") }
                ?.takeIf { it > 0L }
            ?: 0L
    } catch (e: Exception) {
        0L
    }
}

internal suspend fun getManagers(groupId: Long): List<AskoffManager> {
    val currentUserId = userService.getUser().userId
    val bookId = bookService.getBookId()
    // Any non-positive id returns an empty list without a request.
    if (currentUserId <= 0L || bookId <= 0L || groupId <= 0L) return emptyList()
    return try {
        val res = httpManager.post<Map<String, Any?>>(
            "attendance/group/manager/list",
            mapOf(
                "userId" to currentUserId,
                "bookId" to bookId,
                "groupId" to groupId
            )
        )
        if (res.responseCode() != 200) return emptyList()
        // Each record under data becomes an AskoffManager; only entries with a positive userId
        // whose manager flag is set or whose role passes the role checks are kept, with the role
        // lower-cased before comparing it to manager.
        res["data"].asRecordList()
            .map { it.toAskoffManager() }
            .filter { it.userId > 0 && (it.manager || it.role == "" || it.role.lowercase() == "manager") }
    } catch (_: Exception) {
        emptyList()
    }
}

internal fun defaultAskoffForm(): AskoffFormState {
    // Both dates start as today in ISO form such as 2024-03-15, and askId starts as the signed-in
    // user's id, which submitApply uses when it is positive.
    val today = LocalDate.now().toString()
    val sponsorId = userService.getUser().userId
    return AskoffFormState(
        askId = sponsorId,
        startDate = today + "",
        endDate = today + ""
    )
}

/**
 * Confirmation dialog shared by chooseImage and uploadImages; onConfirm runs only when the user
 * confirms.
 */
private fun showClearImagesModal(onConfirm: () -> Unit) {
    Uni.showModal(
        title = "",
        content = "已经有5张照片了,是否清空现有照片？",
        showCancel = true,
        cancelText = "",
        confirmText = "",
        success = {
            if (it.confirm) {
                onConfirm()
            }
        },
    )
}

/**
 * Same confirm-only pattern, used for deleting a single image.
 */
private fun showDeleteImageModal(onConfirm: () -> Unit) {
    Uni.showModal(
        title = "",
        content = "",
        showCancel = true,
        cancelText = "",
        confirmText = "",
        success = {
            if (it.confirm) {
                onConfirm()
            }
        }
    )
}

/**
 * Builds a three-level tree for the picker: years from 1970 to ten years past the current year,
 * then months 01 to 12, then the days of each month from daysInMonth. Day entries carry the full
 * date, e.g. 2024-03-05, as their value, while labels hold only the zero-padded number.
 */
private fun buildDatePeriodPickerData(): List<PickerItem> {
    val currentYear = LocalDate.now().year
    val startYear = 1970
    val endYear = currentYear + 10

    return (startYear..endYear).map { year ->
        val yearText = year.toString()
        PickerItem(
            label = yearText,
            value = yearText,
            children = (1..12).map { month ->
                val monthText = month.pad2()
                PickerItem(
                    label = monthText,
                    value = monthText,
                    children = (1..daysInMonth(year, month)).flatMap { day ->
                        val dayText = day.pad2()
                        val date = "$year-$monthText-$dayText"
                        listOf(
                            PickerItem(
                                label =  dayText + "",
                                value = date + "",
                            ),
                            PickerItem(
                                label =  dayText + "",
                                value = date + "",
                            ),
                        )
                    }
                )
            }
        )
    }
}

/**
 * Maps a stored date to picker indexes by matching labels level by level; any missing match falls
 * back to 0 through coerceAtLeast. Because years start at 1970 in ascending order, 2024-03-15
 * gives year index 54 and month index 2.
 */
private fun resolveDatePeriodIndexes(value: String, data: List<PickerItem>): List<Int> {
    val (datePart, timePart) = value.parseDatePeriod()
    val parts = datePart.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    val day = parts.getOrNull(2).orEmpty()

    val yearIndex = data.indexOfFirst { it.label == year }.coerceAtLeast(0)
    val monthData = data.getOrNull(yearIndex)?.children.orEmpty()
    val monthIndex = monthData.indexOfFirst { it.label == month }.coerceAtLeast(0)
    val dayData = monthData.getOrNull(monthIndex)?.children.orEmpty()
    val selectedLabel = "${day.ifBlank { "01" }} ${ timePart.ifBlank { "" } }"
    val dayIndex = dayData.indexOfFirst { it.label == selectedLabel }.coerceAtLeast(0)
    return listOf(yearIndex, monthIndex, dayIndex)
}

/**
 * Labels with fewer than three dash-separated parts are returned trimmed; otherwise the month goes
 * through pad2Text and the day part is trimmed.
 */
private fun PickerResult.toDatePeriodText(): String {
    val parts = label.split("-")
    if (parts.size < 3) return label.trim()
    return "${parts[0]}-${parts[1].pad2Text()}-${parts[2].trim()}"
}

/**
 * Whole numbers print without a decimal point, e.g. 3.0 becomes 3; other values lose trailing
 * zeros, so 2.5 stays 2.5.
 */
internal fun AskoffFormState.leaveDaysText(): String {
    val days = leaveDays()
    return if (days % 1.0 == 0.0) days.toLong().toString() else days.toString().trimEnd('0').trimEnd(*charArrayOf())
}

private fun AskoffFormState.leaveDays(): Double {
    val start = startDate.datePart()
    val end = endDate.datePart()
    // Blank or unparseable dates count as one day.
    if (start.isBlank() || end.isBlank()) return 1.0
    
    val startDate = runCatching { LocalDate.parse(start) }.getOrNull() ?: return 1.0
    val endDate = runCatching { LocalDate.parse(end) }.getOrNull() ?: return 1.0
    // The count is inclusive: 2024-03-01 to 2024-03-03 gives 2 + 1 = 3 days; an end before the
    // start gives a diff of 0 or less and falls back to 1.
    val diff = (endDate.toEpochDay() - startDate.toEpochDay()).toDouble() + 1.0
    
    if (diff <= 0.0) return 1.0
    
    // Some start/end period combinations count half a day less.
    return when {
        this.startDate.contains("") && this.endDate.contains("") -> diff
        this.startDate.contains("") && this.endDate.contains("") -> diff
        this.startDate.contains("") && this.endDate.contains("") -> diff - 0.5
        this.startDate.contains("") && this.endDate.contains("") -> diff - 0.5
        else -> diff
    }
}

private fun String.reasonHeightDp(): Int {
    // Each paragraph counts at least one line, and longer ones take their weighted character count
    // divided by 20, rounded up.
    val textLines = split(*charArrayOf()).sumOf { paragraph ->
        val charactersPerLine = paragraph.sumOf { char ->
            if (char.toString().matches("".toRegex())) 1.0 else 0.5
        }
        if (charactersPerLine == 0.0) 1 else kotlin.math.ceil(charactersPerLine / 20.0).toInt()
    }
    // Height is 28 dp per line, plus 5 dp between lines, plus 50 dp, clamped to 100..500: one line
    // gives 78, raised to 100; five lines give 140 + 20 + 50 = 210; fifteen give 420 + 70 + 50 =
    // 540, cut to 500.
    return (textLines * 28 + (textLines - 1) * 5 + 50).coerceIn(100, 500)
}

private fun String.thumbUrl(): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return ""
    // Only remote http or https URLs get the processing query appended; local paths come back
    // trimmed and unchanged, and blank input gives an empty string.
    return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        "$trimmed?x-oss-process=style/suoluetu"
    } else {
        trimmed
    }
}

/**
 * Takes the text before the first space after trimming, so a value with a trailing part keeps only
 * its date, e.g. 2024-03-15.
 */
private fun String.datePart(): String = trim().split(" ").firstOrNull().orEmpty()

private fun String.parseDatePeriod(): Pair<String, String> {
    // Blank input, or a blank first token, falls back to today's date.
    if (isBlank()) return LocalDate.now().toString() to ""
    val parts = trim().split(" ")
    val date = parts.getOrNull(0).orEmpty().ifBlank { LocalDate.now().toString() }
    val period = if (parts.getOrNull(1) == "") "" else ""
    return date to period
}
