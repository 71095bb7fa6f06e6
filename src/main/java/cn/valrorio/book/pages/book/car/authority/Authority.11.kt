package cn.valrorio.book.pages.book.car.authority

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Bottom action bar: an optional "apply to all vehicles" button for the modify mode, then the save button.
@Composable
private fun AuthorityBottomBar(
    type: String,
    isModify: Boolean,
    saving: Boolean,
    onSetAll: () -> Unit,
    onSave: () -> Unit,
) {
    // The background comes before the paddings, so the white fill extends under the navigation bar
    // inset.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
            .authorityCellBorder(colorResource(R.color.color_DCDCDC), true)
            .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp)
            .navigationBarsPadding(),
    ) {
        if (type == "修改") {
            AuthorityButton("设置成所有车辆权限", enabled = !saving, active = isModify, colorRes = R.color.color_F68B00, modifier = Modifier.weight(1f), onClick = onSetAll)
            Spacer(Modifier.width(10.dp))
        }
        // The else branch covers "修改" and any unlisted type.
        val label = when (type) {
            "默认" -> "保存"
            "分享" -> "设置成新账本当前车辆权限"
            else -> "设置成当前车辆权限"
        }
        // Both buttons take weight(1f). In "修改" mode they split the width left after the 10dp
        // spacer; otherwise the save button fills the row.
        AuthorityButton(label, enabled = !saving, active = isModify, colorRes = R.color.color_C40000, modifier = Modifier.weight(1f), onClick = onSave)
    }
}

@Composable
private fun AuthorityButton(
    text: String,
    enabled: Boolean,
    active: Boolean,
    colorRes: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clickability follows only enabled (not saving). active changes only the colour, so a grey
    // button with isModify false still responds to taps.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(colorResource(if (active && enabled) colorRes else R.color.color_A9A9A9))
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        // Long labels must stay on one line and truncate with an ellipsis when the button is
        // half-width.
        Text(
            text,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}
