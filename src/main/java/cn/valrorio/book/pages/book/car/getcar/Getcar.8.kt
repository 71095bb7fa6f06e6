package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * 车主手机号区域，包含手机号输入框和“有微信号”开关
 * @param canEdit 输入框是否可编辑，不可编辑时点击整行触发 onBlockedTap
 */
@Composable
private fun OwnerPhoneRow(
    phone: String,
    hadWx: Boolean,
    canEdit: Boolean,
    onPhoneChange: (String) -> Unit,
    onPhoneFocus: () -> Unit,
    onPhoneDone: () -> Unit,
    onPhoneBlur: () -> Unit,
    onHadWxClick: () -> Unit,
    onBlockedTap: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 41.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable {
                // Only a disabled row reports taps here. While editable, the tap is left to the
                // input, which takes focus itself.
                if (!canEdit) {
                    onBlockedTap()
                }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 takes all width the toggle leaves, so the toggle stays at its natural size at
        // the right end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The fixed label width keeps the input's start in place whatever font size the
            // display service returns.
            Text(
                text = "车主手机号",
                modifier = Modifier
                    .padding(start = 15.dp)
                    .width(95.dp),
                fontSize = getDisplayService().getFontSize(14f).sp,
                color = colorResource(id = R.color.color_272727),
            )
            // Input is capped at 11 characters with a numeric keyboard, and the Done key calls
            // onPhoneDone.
            GetcarTextInput(
                value = phone,
                placeholder = "请输入",
                enabled = canEdit,
                modifier = Modifier.weight(1f),
                maxLength = 11,
                keyboardType = KeyboardType.Number,
                imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                onFocus = onPhoneFocus,
                onDone = onPhoneDone,
                onBlur = onPhoneBlur,
                onValueChange = onPhoneChange,
            )
        }
        // This inner clickable takes its own taps, so the toggle works even when canEdit is false.
        Row(
            modifier = Modifier
                .clickable(onClick = onHadWxClick)
                .padding(start = 10.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {

            ToggleText(
                "有微信号",
                hadWx,
            )
        }
    }
    // The divider is emitted beside the Row, so it sits below only when the caller lays children
    // out vertically.
    HorizontalDivider(color = colorResource(id = R.color.color_DCDCDC), thickness = 0.5.dp)
}
