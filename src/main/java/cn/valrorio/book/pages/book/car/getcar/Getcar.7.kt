package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.services.getDisplayService

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the state makes composables that read it recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOwnerInfo(state: MutableState<CarOwnerInfo>): CarOwnerInfo = state.value

private fun writeOwnerInfo(state: MutableState<CarOwnerInfo>, info: CarOwnerInfo) {
    state.value = info
}

@Composable
private fun OwnerNameRow(
    nickname: String,
    sex: String,
    canEdit: Boolean,
    onNicknameChange: (String) -> Unit,
    onSexClick: () -> Unit,
    onBlockedTap: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            // Tapping the row while editing is locked reports the blocked tap
            .clickable { if (!canEdit) onBlockedTap() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted so the name field gets whatever width the sex toggle leaves.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "车主姓名",
                modifier = Modifier.width(75.dp),
                color = colorResource(R.color.color_272727),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            GetcarTextInput(
                nickname,
                "请输入",
                canEdit,
                Modifier.weight(1f),
                ImeAction.Next,
                onValueChange = onNicknameChange,
            )
        }
        // This inner clickable takes taps on the sex labels, so they call onSexClick even when
        // canEdit is false and never reach the outer blocked-tap handler.
        Row(
            modifier = Modifier
                .clickable { onSexClick() }
                .padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any sex value other than exactly "女", including an empty string, shows "先生" as
            // selected, so the two labels are never both highlighted.
            ToggleText("先生", sex != "女")
            Spacer(Modifier.width(10.dp))
            ToggleText("女士", sex == "女")
        }
    }
    // Emitted as a sibling of the row, so the caller's layout places it beneath the row.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun ToggleText(text: String, selected: Boolean) {
    Text(text, color = colorResource(if (selected) R.color.color_1A1A1A else R.color.color_919191), fontSize = fs(14f))
}
