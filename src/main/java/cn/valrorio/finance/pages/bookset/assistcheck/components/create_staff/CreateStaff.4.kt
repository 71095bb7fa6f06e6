package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Keeps only digits, at most 11; a complete number is validated right away.
private fun onPhoneInput(
    formState: MutableState<CreateStaffFormState>,
    value: String,
) {
    val digits = value.filter(Char::isDigit).take(11)
    updateForm(formState) { it.copy(phone = digits) }
    if (digits.length == 11) {
        validatePhone(digits)
    }
}

private fun onPhoneBlur(
    formState: MutableState<CreateStaffFormState>,
) {
    // Unlike input, leaving the field checks the number at any length, so a partial number is
    // checked here.
    validatePhone(formState.value.phone)
}

private fun onBirthDateClick(
    formState: MutableState<CreateStaffFormState>,
    controller: DatePickerController,
) {
    // The picker opens on the current birth date, and only its callback writes the new value back.
    openDatePicker(controller, formState.value.birthDate) { updated ->
        updateForm(formState) { it.copy(birthDate = updated) }
    }
}

private fun onInDateClick(
    formState: MutableState<CreateStaffFormState>,
    controller: DatePickerController,
) {
    openDatePicker(controller, formState.value.inDate) { updated ->
        updateForm(formState) { it.copy(inDate = updated) }
    }
}

private fun onOutDateClick(
    formState: MutableState<CreateStaffFormState>,
    controller: DatePickerController,
) {
    openDatePicker(controller, formState.value.outDate) { updated ->
        updateForm(formState) { it.copy(outDate = updated) }
    }
}

private fun onCommentChange(
    formState: MutableState<CreateStaffFormState>,
    value: String,
) {
    // Longer input, pasted text included, is cut to 10 characters with no notice.
    updateForm(formState) { it.copy(comment = value.take(10)) }
}

private fun onStatusClick(
    formState: MutableState<CreateStaffFormState>,
) {
    updateForm(formState) {
        // isUsing is a string flag. Any value other than "true", including an empty one, becomes
        // "true".
        it.copy(isUsing = if (it.isUsing == "true") "false" else "true")
    }
}

private fun saveForm(
    scope: CoroutineScope,
    logger: Logger,
    formState: MutableState<CreateStaffFormState>,
    onSaved: () -> Unit,
) {
    scope.launch {
        // The state is read once when the coroutine starts, and later edits are not part of this
        // save.
        val liveState = formState.value
        // The checks run in field order and return at the first failure, so one attempt shows only
        // one toast.
        when {
            liveState.num.isBlank() -> {
                ToastUtils.toast("请输入员工标识")
                return@launch
            }

            liveState.name.isBlank() -> {
                ToastUtils.toast("请输入姓名")
                return@launch
            }

            liveState.sex.isBlank() -> {
                ToastUtils.toast("请选择性别")
                return@launch
            }

            liveState.departmentName.isBlank() -> {
                ToastUtils.toast("请选择部门")
                return@launch
            }

            liveState.job.isBlank() -> {
                ToastUtils.toast("请输入职务")
                return@launch
            }

            liveState.post.isBlank() -> {
                ToastUtils.toast("请输入岗位")
                return@launch
            }

            liveState.phone.isBlank() -> {
                ToastUtils.toast("请输入手机号")
                return@launch
            }

            liveState.phone.length != 11 -> {
                ToastUtils.toast("请输入有效的手机号")
                return@launch
            }

            // Even an 11-digit number is rejected while phoneMessage is non-empty, so the save
            // waits on the last phone check having passed.
            liveState.phoneMessage.isNotEmpty() -> {
                ToastUtils.toast("请输入有效的手机号")
                return@launch
            }

            liveState.birthDate.isBlank() -> {
                ToastUtils.toast("请选择出生日期")
                return@launch
            }

            // Only birth date and entry date are required. The exit date may stay empty.
            liveState.inDate.isBlank() -> {
                ToastUtils.toast("请选择入职日期")
                return@launch
            }
        }

        val response = saveAssistAggregateStaff(liveState)
        if (response.success) {
            onSaved()
            // An id of 0 picks the "added" message and any other id picks the "modified" one.
            // onSaved runs before the toast.
            ToastUtils.toast(if (liveState.id == 0L) "添加成功！" else "修改成功！")
        } else {
            ToastUtils.toast(response.message)
        }
        // This runs after a success or a server failure, but not when a check above returned
        // early.
        logger.i("保存员工信息：${liveState.id}")
    }
}

@Composable
private fun CreateStaffScreen(
    state: CreateStaffFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onSexClick: () -> Unit,
    onDepartmentCodeChange: (String) -> Unit,
    onDepartmentNameChange: (String) -> Unit,
    onJobChange: (String) -> Unit,
    onPostChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onBirthDateClick: () -> Unit,
    onInDateClick: () -> Unit,
    onOutDateClick: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
    ) {

        NavBar(
            title = state.navTitle,
            onBack = onBack,
            hasUnsavedChanges = rememberHasUnsavedChanges(state),
            onSave = onSave,
        )

        // weight(1f) gives the list the space left between the nav bar and the footer, so the
        // footer stays visible.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(backgroundColor),
        ) {
            createStaffLazyListContent(
                state = state,
                onNumChange = onNumChange,
                onNameChange = onNameChange,
                onSexClick = onSexClick,
                onDepartmentCodeChange = onDepartmentCodeChange,
                onDepartmentNameChange = onDepartmentNameChange,
                onJobChange = onJobChange,
                onPostChange = onPostChange,
                onPhoneChange = onPhoneChange,
                onPhoneBlur = onPhoneBlur,
                onBirthDateClick = onBirthDateClick,
                onInDateClick = onInDateClick,
                onOutDateClick = onOutDateClick,
                onCommentChange = onCommentChange,
                onStatusClick = onStatusClick,
            )
        }

        ActionFooter(
            id = state.id,
            safeAreaBottom = safeAreaBottom,
            onSave = onSave,
            onDelete = onDelete,
        )
    }
}
