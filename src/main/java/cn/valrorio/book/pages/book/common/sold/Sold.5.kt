package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.SoldItem
import cn.valrorio.common.models.Bill

@Composable
private fun SoldListItem(
    item: Bill,
    index: Int,
    selectedMode: Boolean,
    selected: Boolean,
    memberRole: String,
    onClick: () -> Unit
) {
    // TopEnd alignment puts the toggle over the item's top-right corner, 42dp down and 30dp in
    // from the edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopEnd
    ) {
        // Falls back to the member role, then to a generic label, when the bill has no role
        val role = item.bookRole.ifBlank { memberRole.ifBlank { "成员" } }
        // Selection shows only in selection mode, so a stale selected flag has no visible effect
        // once the mode is turned off.
        SoldItem(
            item,
            index,
            "已售",
            true,
            role,
            selected = selectedMode && selected,
            modifier = Modifier.fillMaxWidth(),
            onClick = { onClick() }
        )
        // The toggle is drawn only in selection mode, red when selected and gray otherwise.
        if (selectedMode) {
            Image(
                painter = painterResource(if (selected) R.drawable.toggle_red else R.drawable.toggle_gray),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 42.dp, end = 30.dp)
                    .size(22.dp)
            )
        }
    }
}
