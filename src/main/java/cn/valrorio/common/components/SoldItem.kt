/*
 * Renders one sold bill as a full-width row: a column that shows the big or small layout chosen by
 * bigPic, followed by a divider. Local press state and the caller's navigationPressed flag both
 * switch the background to the pressed color, and a tap passes the bill to onItemClick.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

import cn.valrorio.common.R
import cn.valrorio.common.models.Bill

// 已售 item 渲染入口。
@Composable
fun SoldItem(
    bill: Bill = Bill(),
    index: Int = 0,
    status: String = "已售",
    bigPic: Boolean = true,
    memberRole: String = "成员",
    showChuruStatus: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onItemClick: ((Bill) -> Unit)? = null,
    navigationPressed: Boolean = false
) {
    // 普通点击态只在 item 自身处理。
    val interactionSource = remember { MutableInteractionSource() }
    // The click below has no indication, so this press state, shown through the background, is the
    // only touch feedback.
    val isPressed by interactionSource.collectIsPressedAsState()

    // 外部点击引导态和本地按压态共享同一背景。
    val backgroundColor = if (!isPressed && !navigationPressed) colorResource(id = R.color.color_FFFFFF) else colorResource(id = R.color.color_pressed)

    // A null onItemClick makes the tap do nothing, yet the row still shows the pressed color.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .clickable(interactionSource = interactionSource, indication = null) { onItemClick?.invoke(bill) }
    ) {
        // 按 bigPic 切换大小图。
        if (bigPic){
            // Both layouts get the same bill, selection, role and status flag, so only the picture
            // size differs.
            SoldItemBig(item = bill, selected = selected, memberRole = memberRole, modifier = Modifier.fillMaxWidth(), showChuruStatus = showChuruStatus)
        }else{
            SoldItemSm(item = bill, selected = selected, memberRole = memberRole, modifier = Modifier.fillMaxWidth(), showChuruStatus = showChuruStatus)
        }
        DividerLine(bgColor = Color.Unspecified)
    }
}
