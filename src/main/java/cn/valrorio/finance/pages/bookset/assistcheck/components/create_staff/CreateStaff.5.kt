package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * 文本文字行
 */
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBlur: (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    // remember keeps the focus flag across recompositions; a plain local would reset to false each
    // time. It is handed to formTextRowFocusChanged along with each focus event.
    val isFocused = remember {
        mutableStateOf(false)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(
                colorResource(R.color.color_FFFFFF)
            )
            .padding(
                start = 15.dp,
                end = 15.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label stays on one line and is ellipsized, while the field takes the remaining width
        // through weight(1f).
        Text(
            text = label,
            fontSize = displayService.getFontSize(15f).sp,
            color = colorResource(R.color.color_454545),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )

        // The field shows only the caller's value. Edits go through formTextRowValueChanged with
        // maxLength, so the text changes only when the caller updates its state.
        BasicTextField(
            value = value,
            onValueChange = {
                formTextRowValueChanged(onValueChange, maxLength, it)
            },
            modifier = Modifier
                .weight(
                    weight = 1f
                )
                .height(45.dp)
                .padding(
                    start = 16.dp
                )
                .onFocusChanged {
                    // onBlur is optional. In this form only the phone row passes one.
                    formTextRowFocusChanged(onBlur, isFocused, it)
                },
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_454545),
                textAlign = TextAlign.End,
                fontSize = displayService.getFontSize(15f).sp
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType
            ),
            decorationBox = {
                formTextRowDecoration(
                    value,
                    placeholder,
                    colorResource(R.color.color_A9A9A9),
                    it
                )
            }
        )
    }

    // 分割线
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}

/**
 * 新建职员表单列表内容
 */
private fun LazyListScope.createStaffListContent(
    state: CreateStaffFormState,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onSexClick: () -> Unit,
    onDepartmentCodeChange: (String) -> Unit,
    onDepartmentNameChange: (String) -> Unit,
    onJobChange: (String) -> Unit,
    onPostChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onPhoneChange: (String) -> Unit,
    onBirthDateClick: () -> Unit,
    onInDateClick: () -> Unit,
    onOutDateClick: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit
) {
    // All form rows sit in one lazy item, so they are composed and recycled together rather than
    // row by row.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    colorResource(R.color.color_FFFFFF)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Code and name rows allow at most 9 characters, applied through maxLength.
            FormTextRow(
                label = "职员编码",
                value = state.num,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onNumChange
            )

            FormTextRow(
                label = "职员名称",
                value = state.name,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onNameChange
            )

            SexRow(
                sex = state.sex,
                onClick = onSexClick
            )

            FormTextRow(
                label = "部门编码",
                value = state.departmentCode,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onDepartmentCodeChange
            )

            FormTextRow(
                label = "部门名称",
                value = state.departmentName,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onDepartmentNameChange
            )

            FormTextRow(
                label = "职务",
                value = state.job,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onJobChange
            )

            FormTextRow(
                label = "岗位",
                value = state.post,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onPostChange
            )

            // The phone row uses a numeric keyboard and an 11-character limit, the only limit
            // above 9 besides the remark row. It is also the only row that reacts to losing focus.
            FormTextRow(
                label = "手机",
                value = state.phone,
                placeholder = "请输入",
                maxLength = 11,
                keyboardType = KeyboardType.Number,
                onBlur = onPhoneBlur,
                onValueChange = onPhoneChange
            )

            DateRow(
                label = "出生日期",
                value = state.birthDate,
                onClick = onBirthDateClick
            )

            DateRow(
                label = "入职日期",
                value = state.inDate,
                onClick = onInDateClick
            )

            DateRow(
                label = "离职日期",
                value = state.outDate,
                onClick = onOutDateClick
            )

            // Remarks allow at most 10 characters.
            FormTextRow(
                label = "备注",
                value = state.comment,
                placeholder = "填写备注说明",
                maxLength = 10,
                onValueChange = onCommentChange
            )

            // isUsing is compared as text, so only the exact string "true" shows the row as in
            // use. "TRUE" or an empty value shows it as not in use.
            StatusRow(
                using = state.isUsing == "true",
                onClick = onStatusClick
            )
        }
    }

    // A separate item adds 15dp of blank space below the white form block.
    item {
        Spacer(
            modifier = Modifier.height(15.dp)
        )
    }
}
