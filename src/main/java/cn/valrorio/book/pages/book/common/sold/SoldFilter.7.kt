package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// ---------- 已选条件栏 ----------

@Composable
private fun SoldFilterSelectedRow(
    selectedList: List<SoldSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearClick: () -> Unit,
) {
    // Height matches the 30dp clear box, and the weighted tag row takes whatever width the fixed
    // box leaves.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 已选标签横向滚动，点击单个标签移除对应条件
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index is the tag's position in selectedList at this composition, so the removal
            // handler must treat it as a position in that same list.
            selectedList.forEachIndexed { index, item ->
                SoldSelectedTag(getSelectedText(item, currentLoan), { onRemoveSelectedClick(index) })
            }
            // Adds 30dp after the last tag, so when scrolled to the end it stands clear of the
            // 30dp clear button instead of touching it.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // 清空全部已选条件
        Box(
            modifier = Modifier
                .size(30.dp)
                .pressClickable(colorResource(R.color.color_F0F0F0), onClick = onClearClick),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}
