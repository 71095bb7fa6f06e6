package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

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
import kotlinx.coroutines.launch
import kotlin.text.take

/**
 * 录入核算项目页 UI。
 */
@Composable
private fun CreateProjectScreen(
    state: CreateProjectFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onDepartmentChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onStartDateClick: () -> Unit,
    onCheckDateClick: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = state.navTitle,
            onBack = onBack,
            hasUnsavedChanges = rememberHasUnsavedChanges(state),
            onSave = onSave
        )
        // weight(1f) makes the list take the remaining height, which keeps the footer pinned below
        // it.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    FormTextRow("项目编码", state.num, "请输入", 9, onChange = onNumChange)
                    FormTextRow("项目名称", state.name, "请输入", 9, onChange = onNameChange)
                    FormTextRow("负责部门", state.department, "请输入", 9, onChange = onDepartmentChange)
                    FormTextRow("负责人", state.username, "请输入", 9, onChange = onUsernameChange)
                    // Positional arguments here are the max length (11), the numeric keyboard, the
                    // blur callback, then the change callback.
                    FormTextRow(
                        "手机", state.phone, "请输入", 11, KeyboardType.Number, onPhoneBlur, onPhoneChange
                    )
                    DateRow("开始日期", state.startDate, onClick = onStartDateClick)
                    DateRow("验收日期", state.checkDate, onClick = onCheckDateClick)
                    FormTextRow("备注", state.comment, "填写备注说明", 10, onChange = onCommentChange)
                    // isUsing is a string, so only the exact value "true" shows the status as on.
                    // Any other value, including an empty one, shows it as off.
                    StatusRow(state.isUsing == "true", onStatusClick)
                }
            }
            item {  Spacer(modifier = Modifier.height(16.dp)) }
        }
        ActionFooter(state.id, safeAreaBottom, onSave, onDelete)
    }
}

/**
 * The returned updater replaces only checkDate and keeps every other field.
 */
private fun formWithFirstString(value: String): (CreateProjectFormState) -> CreateProjectFormState = { it.copy(checkDate = value) }

/**
 * Keeps at most 10 characters to match the comment row's limit. A 12-character input keeps its
 * first 10.
 */
private fun limitedTextForm(value: String): (CreateProjectFormState) -> CreateProjectFormState = { it.copy(comment = value.take(10)) }

// isUsing is stored as the string "true" / "false"
private fun toggledUsingForm(): (CreateProjectFormState) -> CreateProjectFormState = { it.copy(isUsing = if (it.isUsing == "true") "false" else "true") }

private fun limitedTextChange(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state, limitedTextForm(value))
}

/**
 * Any value other than "true" flips to "true", so an unexpected stored value becomes "true" after
 * one click.
 */
private fun onToggleUsingClick(state: MutableState<CreateProjectFormState>) {
    updateForm(state, toggledUsingForm())
}

private fun launchWithLogger(
    scope: kotlinx.coroutines.CoroutineScope,
    logger: Logger,
    state: MutableState<CreateProjectFormState>,
    block: () -> Unit
) {
    scope.launch {
        try {
            block()
        } catch (t: Throwable) {
            // Clear the saving flag on any failure so the save action is not left stuck in the
            // saving state, then log the error.
            state.value = state.value.copy(isSaving = false)
            logger.e("录入核算项目异常", t)
        }
    }
}
