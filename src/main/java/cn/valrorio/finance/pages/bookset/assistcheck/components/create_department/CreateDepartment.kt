package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

/**
 * Accepts exactly 11 digits, with 1 first and 3 to 9 second. For example, "13812345678" passes,
 * while "12812345678" and a 10-digit number fail.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

@Composable
fun ComponentsCreateDepartmentCreateDepartment(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateDepartment") }
    val scope = rememberCoroutineScope()
    val datePickerController = remember { DatePickerController() }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // Keyed on params, so new params give a fresh form and drop unsaved edits.
    val formState = remember(params) {
        mutableStateOf(params.toCreateDepartmentFormState())
    }

    // Keeps the form in step with the incoming params.
    LaunchedEffect(params) {
        formState.value = params.toCreateDepartmentFormState()
    }

    fun requestDelete() {
        scope.launch {
            pageRoute {
                confirm(
                    "Confirm",
                    "Delete this draft?",
                ) {
                    // Runs only when the user confirms. Cancelling leaves the page open.
                    logger.aspect("PopUp.dismiss") { }
                    onBack()
                }
            }
        }
    }

    val pageModifier = Modifier
        .customKeyboardPan()
        .fillMaxSize()

    Box(
        modifier = pageModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Each change handler copies the whole form and replaces one field, so the other fields
        // keep their values.
        CreateDepartmentScreen(
            formState = formState.value,
            safeAreaBottom = safeAreaBottom,
            onBack = onBack,
            onCodeChange = remember(formState) { { value: String -> formState.value = formState.value.copy(code = value) } },
            onFullNameChange = remember(formState) { { value: String -> formState.value = formState.value.copy(fullName = value) } },
            onShortNameChange = remember(formState) { { value: String -> formState.value = formState.value.copy(shortName = value) } },
            onPhoneChange = remember(formState) { { value: String -> formState.value = formState.value.copy(phone = value) } },
            onPhoneClear = remember(formState) { { formState.value = formState.value.copy(phone = "") } },
            onStartDateClick = remember(datePickerController, formState) {
                {
                    datePickerController.select { date ->
                        formState.value = formState.value.copy(startDate = date)
                    }
                }
            },
            onEndDateClick = remember(datePickerController, formState) {
                {
                    // Opens at the chosen end date, or at the start date when no end date is set.
                    datePickerController.select(initialValue = formState.value.endDate.ifBlank { formState.value.startDate }) { date ->
                        formState.value = formState.value.copy(endDate = date)
                    }
                }
            },
            onParentDepartmentChange = remember(formState) { { value: String -> formState.value = formState.value.copy(parentDepartment = value) } },
            onParentDepartmentClear = remember(formState) { { formState.value = formState.value.copy(parentDepartment = "") } },
            onConfirm = remember(scope, logger, formState, onBack) {
                {
                    scope.launch {
                        // Reads the form when the coroutine starts, so the request carries the
                        // latest edits.
                        val form = formState.value
                        // Code, full name, short name and phone are required. Start date, end date
                        // and parent department may stay blank.
                        if (form.code.isBlank() || form.fullName.isBlank() || form.shortName.isBlank() || form.phone.isBlank()) {
                            logger.i { "confirm blocked by validation" }
                            Toast.getInstance().showToast("请填写完整")
                            return@launch
                        }
                        // Runs only once all required fields are filled, so a blank phone gets the
                        // fill-in toast instead of the format toast.
                        if (!form.phone.matches(PHONE_REGEX)) {
                            logger.i { "phone validation failed" }
                            Toast.getInstance().showToast("手机号码格式不正确, 请重新输入")
                            return@launch
                        }

                        Loading.getInstance().show()
                        logger.aspect("CreateDepartment.createDepartment") {
                            AssistcheckRepository.createDepartment(
                                code = form.code,
                                name = form.fullName,
                                shortName = form.shortName,
                                phone = form.phone,
                                startDate = form.startDate,
                                endDate = form.endDate,
                                parentDepartment = form.parentDepartment,
                            )
                        }
                        // onBack runs only after createDepartment returns, so the page stays open
                        // while the request is in flight.
                        Loading.getInstance().hide()
                        onBack()
                    }
                }
            },
            onDelete = remember(formState, scope, logger, onBack) { ::requestDelete },
        )

        // Placed after the screen in the Box, so the picker draws on top of it.
        LabelDatePicker(datePickerController)
    }
}
