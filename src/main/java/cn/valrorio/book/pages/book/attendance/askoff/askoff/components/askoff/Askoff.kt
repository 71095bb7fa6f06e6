package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAX_IMAGE_COUNT = 5
/**
 * 20 * 1024 * 1024 = 20,971,520 bytes; the L suffix makes it a Long.
 */
private const val MAX_IMAGE_SIZE_BYTES = 20 * 1024 * 1024L
private const val API_GET_SETTING = "attendance/get/setting"
private const val API_MANAGER_LIST = "attendance/group/manager/list"
private const val API_APPLY_ASKOFF = "attendance/apply/askoff"

@Composable
fun Askoff(
    modifier: Modifier = Modifier,
    onSubmitted: () -> Unit = {}
) {
    val logger = remember { Logger("AskoffApply") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Submit lambda is remembered, so it reads onSubmitted through this state to call the latest
    // callback without being rebuilt.
    val onSubmittedState = rememberUpdatedState(onSubmitted)
    val controller = remember { LabelPickerController() }
    // Handlers get the MutableState itself rather than a snapshot, so each one copies from the
    // current form.
    val form = remember { mutableStateOf(defaultAskoffForm()) }
    val persons = remember { mutableStateOf<List<AskoffManager>>(emptyList()) }
    val groupId = remember { mutableStateOf(0L) }
    val pickerType = remember { mutableStateOf(AskoffDatePickerType.Start) }
    val isSubmitting = remember { mutableStateOf(false) }

    // Fill in the applicant, load the book's settings, then the group and its approvers
    LaunchedEffect(Unit) {
        form.value = form.value.copy(
            applyUserId = userService.user.userId
        )
        val currentBookId = bookService.bookId
        // Settings load only for a positive book id; otherwise this step is skipped and the group
        // and approvers still load.
        if (currentBookId > 0L) {
            // Settings load on the IO dispatcher, while the state writes around it stay on the
            // effect's own context.
            withContext(Dispatchers.IO) {
                loadSettings(bookId = currentBookId)
            }
        }
        // The approver list is fetched by group id, so the id has to be settled before getManagers
        // runs.
        groupId.value = ensureGroupId(groupId.value)
        persons.value = getManagers(groupId.value)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // Weight 1f lets this column take the leftover height and scroll, which keeps the
            // submit bar fixed at the bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AskoffDateSection(
                    formState = form.value,
                    onStartPick = remember(focusManager, controller) {
                        { openStartDatePicker(controller, focusManager, pickerType, form) }
                    },
                    onEndPick = remember(focusManager, controller) {
                        { openEndDatePicker(controller, focusManager, pickerType, form) }
                    }
                )

                AskoffReasonSection(
                    reason = form.value.reason,
                    onReasonChange = remember {
                        { reason -> onReasonChanged(form, reason) }
                    }
                )

                AskoffImagesSection(
                    images = form.value.imgList,
                    onChoose = remember(focusManager, scope, logger) {
                        { chooseImage(focusManager, form, scope, logger) }
                    },
                    onRemove = remember(focusManager) { { index -> onImageRemoved(focusManager, form, index) } },
                    onPreview = remember { { index -> onImagePreview(form, index) } }
                )

                AskoffApproverSection(
                    approvers = persons.value
                )

                Spacer(modifier = Modifier.height(100.dp))
            }

            AskoffSubmitBar(
                submitting = isSubmitting.value,
                onSubmit = remember(focusManager, scope, logger, onSubmittedState) {
                    { onSubmit(focusManager, scope, isSubmitting, form, logger, onSubmittedState) }
                }
            )
        }

        // Declared last in the Box, so the picker draws above the form; both date sections open it
        // through the shared controller.
        LabelPicker(controller = controller)
    }
}
