package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// One item row: the item name, plus modify and delete actions unless the item is a default one.
@Composable
private fun CustomEditRow(item: CustomEditItem, showTopLine: Boolean, isDefault: Boolean, onModify: () -> Unit, onDelete: () -> Unit) {
    val divider = colorResource(id = R.color.color_DCDCDC)
    // Default items are marked by the same red as the delete action.
    val textColor = colorResource(id = if (isDefault) R.color.color_C40000 else R.color.color_272727)
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))) {
        if (showTopLine) DividerLine(divider)
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Capped at 225 dp on one line with an ellipsis, so a long name cannot push the
            // actions out of the row.
            Text(item.itemName, modifier = Modifier.padding(start = 15.dp).widthIn(max = 225.dp), color = textColor, fontSize = getDisplayService().getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
            // Default items get no modify or delete action from this row.
            if (!isDefault) {
                // Each action is 56.25 dp wide, half of the 112.5 dp block.
                Row(modifier = Modifier.width(112.5.dp).padding(end = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("修改", modifier = Modifier.width(56.25.dp).clickable(onClick = onModify), color = colorResource(id = R.color.color_272727), fontSize = getDisplayService().getFontSize(15f).sp, textAlign = TextAlign.Center)
                    Text("删除", modifier = Modifier.width(56.25.dp).clickable(onClick = onDelete), color = colorResource(id = R.color.color_C40000), fontSize = getDisplayService().getFontSize(15f).sp, textAlign = TextAlign.Center)
                }
            }
        }
        // The bottom divider is always drawn and the top one only on request, so stacked rows
        // share a single line between them.
        DividerLine(divider)
    }
}
