package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// One payment-type row: the name, an edit action and, unless it is the default entry, a delete action.
@Composable
internal fun PaytypeEditItemRow(
    item: PaytypeCustomItem,
    isDefault: Boolean,
    onModify: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the name only the width the action boxes leave, so a long name is
            // cut to one ellipsized line and never pushes the actions out of the row.
            Text(
                text = item.itemName,
                modifier = Modifier.weight(1f),
                color = colorResource(if (isDefault) R.color.color_C40000 else R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The fixed 56.25 by 50 dp box makes the whole cell clickable at full row height, not
            // just the glyphs.
            PaytypeEditActionText(
                text = "编辑",
                modifier = Modifier
                    .width(56.25.dp)
                    .height(50.dp)
                    .clickable { onModify() },
                color = colorResource(R.color.color_272727),
            )
            // The default entry gets no delete action, so its row shows only the edit action. Its
            // name is also drawn in the delete colour.
            if (!isDefault) {
                PaytypeEditActionText(
                    text = "删除",
                    modifier = Modifier
                        .width(56.25.dp)
                        .height(50.dp)
                        .clickable { onDelete() },
                    color = colorResource(R.color.color_C40000),
                )
            }
        }
        // Each row draws its own bottom divider, so a list of rows needs no separators between
        // them.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

// Centered single-line text used as a row action.
@Composable
private fun PaytypeEditActionText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
) {
    // Size and click handling come from the caller's modifier; the box only centres the text.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(15f).sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
