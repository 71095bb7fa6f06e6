package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

@Composable
fun ComponentsCreateStaffCreateStaff(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateStaff") }
    val scope = rememberCoroutineScope()
    // Three date fields share one controller. Each show call passes its own callback, and that
    // callback decides which field receives the picked date.
    val controller = remember { DatePickerController() }
    val safeAreaBottomDp = customKeyboardSafeAreaBottom()
    var state by remember(params) { mutableStateOf(params.toCreateStaffFormState()) }

    // Reset the form whenever new params arrive.
    LaunchedEffect(params) {
        state = params.toCreateStaffFormState()
    }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each text callback trims input to a fixed length: 32 for code and phone, 64 for name,
        // account number, sub-branch and bank name, and 255 for remark. Every edit also clears the
        // shown error.
        CreateStaffScreen(
            state = state,
            safeAreaBottomDp = safeAreaBottomDp,
            onBack = onBack,
            onCodeChange = { state = state.copy(code = it.take(32), error = null) },
            onNameChange = { state = state.copy(name = it.take(64), error = null) },
            onClearHiredAt = { state = state.copy(hiredAtText = "", error = null) },
            onPhoneChange = { state = state.copy(phone = it.take(32), error = null) },
            onStatusChange = { state = state.copy(status = it, error = null) },
            onRemarkChange = { state = state.copy(remark = it.take(255), error = null) },
            onAccountNoChange = { state = state.copy(accountNo = it.take(64), error = null) },
            onAccountSubBranchChange = { state = state.copy(accountSubBranch = it.take(64), error = null) },
            onClearLeftAt = { state = state.copy(leftAtText = "", error = null) },
            onOpenHiredAt = {
                state = state.copy(error = null)
                controller.show(
                    initialDateText = state.hiredAtText.ifBlank { null },
                    title = null,
                ) {
                    // The error was already cleared when the picker opened, so the picked date
                    // only sets this field.
                    state = state.copy(hiredAtText = it)
                }
            },
            onOpenLeftAt = {
                state = state.copy(error = null)
                controller.show(
                    initialDateText = state.leftAtText.ifBlank { null },
                    title = null,
                ) {
                    state = state.copy(leftAtText = it)
                }
            },
            onOpenBankOpenedAt = {
                state = state.copy(error = null)
                controller.show(
                    initialDateText = state.bankOpenedAtText.ifBlank { null },
                    title = null,
                ) {
                    state = state.copy(bankOpenedAtText = it)
                }
            },
            onBankNameChange = { state = state.copy(bankName = it.take(64), error = null) },
            onClearBankOpenedAt = { state = state.copy(bankOpenedAtText = "", error = null) },
            onCreate = {
                val validation = state.validate()
                if (validation != null) {
                    // When validation fails, the message is shown and no request is sent. The
                    // return leaves only this onCreate lambda.
                    state = state.copy(error = validation)
                    return@CreateStaffScreen
                }
                val taxonId = state.taxonId
                val staffId = state.staffId
                if (taxonId.isNullOrBlank()) {
                    // The request is built with taxonId. If it is blank, the screen shows this
                    // message and sends no request.
                    state = state.copy(error = "缺少 taxon_id，无法进入核算组")
                    return@CreateStaffScreen
                }
                if (staffId.isNullOrBlank()) {
                    // A blank staffId means a new record, so createStaff is called. Otherwise the
                    // same request built from the form goes to updateStaff.
                    scope.launch {
                        // Loading is turned on and the old error is cleared before the request
                        // starts. Both outcomes turn loading off again.
                        state = state.copy(loading = true, error = null)
                        when (val result = AssistcheckApi.createStaff(state.toRequest(taxonId))) {
                            is AssistcheckStaffApiResult.Failure -> {
                                logger.warn("create assist check staff failed: ${result.message}")
                                state = state.copy(loading = false, error = result.message)
                            }
                            is AssistcheckStaffApiResult.Success -> {
                                state = state.copy(loading = false)
                                onBack()
                            }
                        }
                    }
                } else {
                    scope.launch {
                        state = state.copy(loading = true, error = null)
                        when (val result = AssistcheckApi.updateStaff(state.toRequest(taxonId))) {
                            is AssistcheckStaffApiResult.Failure -> {
                                logger.warn("update assist check staff failed: ${result.message}")
                                state = state.copy(loading = false, error = result.message)
                            }
                            is AssistcheckStaffApiResult.Success -> {
                                state = state.copy(loading = false)
                                onBack()
                            }
                        }
                    }
                }
            },
            onDelete = ::requestDelete,
        )

        // The picker is declared after the screen inside the Box, so it draws on top of the form.
        LabelDatePicker(controller = controller)
    }
}
