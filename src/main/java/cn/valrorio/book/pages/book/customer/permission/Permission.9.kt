package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

private val LeftColumnWidth = 90.dp

// Left-column cell of the permission table: a bordered box with a small index label in the
// top-start corner and a centered title with an optional subtitle.
@Composable
private fun IndexedTitleCell(
    row: CustomerPermissionRow,
    dividerColor: androidx.compose.ui.graphics.Color,
) {
    // The height comes from the row, not the text, so a long title is cut by maxLines and ellipsis
    // instead of growing the cell.
    Box(
        modifier = Modifier
            .width(LeftColumnWidth)
            .height(row.height)
            .background(colorResource(id = R.color.color_FFFFFF))
            .permissionCellBorder(dividerColor, bottom = true, right = true),
        contentAlignment = Alignment.Center,
    ) {
        // Aligning this label to TopStart overrides the Box's centered content alignment for this
        // child only.
        Text(
            text = row.indexText,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 3.dp, top = 2.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(10f).sp,
        )
        // Start padding of 15dp against 5dp at the end leaves room for the index label in the
        // top-start corner, so the centered title does not run under it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    end = 5.dp
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = row.title,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                textAlign = TextAlign.Center,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 6,
            )
            // A blank or whitespace-only subtitle is skipped entirely, including its 2dp top
            // padding.
            if (row.subTitle.isNotBlank()) {
                Text(
                    text = row.subTitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(13f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }
    }
}
