package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onRevocationDatePicked(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { current -> current.copy(revocationDate = value) }
}

/**
 * Longer input is cut, not rejected: a pasted 15-character text keeps its first 10 characters,
 * matching the row's maxLength of 10.
 */
private fun onCommentChanged(state: MutableState<CreateDepartmentFormState>, value: String) {
    // The comment is capped at 10 characters
    updateForm(state) { current -> current.copy(comment = value.take(10)) }
}

/**
 * Any value other than exactly "true", including "" or "TRUE", flips to "true"; only "true" flips
 * to "false".
 */
private fun toggleUsing(state: MutableState<CreateDepartmentFormState>) {
    // isUsing is kept as the strings "true" / "false"
    updateForm(state) { current ->
        current.copy(isUsing = if (current.isUsing == "true") "false" else "true")
    }
}

private fun saveDepartment(
    scope: CoroutineScope,
    logger: Logger,
    state: MutableState<CreateDepartmentFormState>,
    onSaved: () -> Unit,
) {
    scope.launch {
        // The form is read when the coroutine runs, not when saveDepartment is called, so edits
        // made in between are included.
        val current = state.value
        logger.d("CreateDepartment", "save department: id=${current.id} name=${current.name}")
        // onSaved runs inside the launched coroutine, so the caller is told only after the block
        // starts, not when saveDepartment returns.
        onSaved()
    }
}

@Composable
private fun CreateDepartmentScreen(
    form: CreateDepartmentFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onEstablishDateClick: () -> Unit,
    onRevocationDateClick: () -> Unit,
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
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The nav bar's save-and-return uses the same onSave as the footer, so both paths save the
        // same way.
        NavBar(
            title = form.navTitle,
            onBack = onBack,
            hasUnsavedChanges = rememberHasUnsavedChanges(form),
            onSaveAndReturn = onSave,
        )

        // weight(1f) gives the list all height left between the nav bar and the footer, so the
        // footer stays fixed at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(backgroundColor),
        ) {
            item {
                // All rows sit in one item so they share a single white block over the list's grey
                // background.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FormTextRow(
                        label = "部门编码",
                        value = form.num,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onNumChange,
                    )
                    FormTextRow(
                        label = "部门名称",
                        value = form.name,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onNameChange,
                    )
                    FormTextRow(
                        label = "负责人",
                        value = form.username,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onUsernameChange,
                    )
                    // The phone field allows at most 11 characters on a numeric keyboard, and
                    // onPhoneBlur fires when the field loses focus.
                    FormTextRow(
                        label = "手机",
                        value = form.phone,
                        placeholder = "请输入",
                        maxLength = 11,
                        keyboardType = KeyboardType.Number,
                        onBlur = onPhoneBlur,
                        onValueChange = onPhoneChange,
                    )
                    DateRow(
                        label = "成立日期",
                        value = form.establishDate,
                        onClick = onEstablishDateClick,
                    )
                    DateRow(
                        label = "撤销日期",
                        value = form.revocationDate,
                        onClick = onRevocationDateClick,
                    )
                    FormTextRow(
                        label = "备注",
                        value = form.comment,
                        placeholder = "填写备注说明",
                        maxLength = 10,
                        onValueChange = onCommentChange,
                    )
                    // Only the exact string "true" shows the status as in use, matching the rule
                    // toggleUsing applies.
                    StatusRow(
                        isUsing = form.isUsing == "true",
                        onClick = onStatusClick,
                    )
                }
            }

            item { Spacer(modifier = Modifier.height(90.dp)) }
        }

        ActionFooter(
            id = form.id,
            bottomInset = safeAreaBottom,
            onSave = onSave,
            onDelete = onDelete,
        )
    }
}
