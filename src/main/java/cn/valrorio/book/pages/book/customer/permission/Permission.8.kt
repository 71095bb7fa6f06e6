package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Shared by the title header and the title column so the left column keeps one width.
 */
private val LeftColumnWidth = 90.dp
private val MemberColumnWidth = 72.5.dp
/**
 * Shared by the title header and every member header cell so the header row has one height.
 */
private val HeaderHeight = 70.dp

@Composable
private fun MemberTitleHeader(
    dividerColor: Color,
) {
    // Only this cell draws a right border, which separates the left title column from the member
    // columns.
    Column(
        modifier = Modifier
            .width(LeftColumnWidth)
            .height(HeaderHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .permissionCellBorder(
                dividerColor = dividerColor,
                bottom = true,
                right = true,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // These two spacers match the 34.dp avatar and 5.dp gap in MemberHeaderCell, so this label
        // lines up with the member names beside it. Resize them together.
        Spacer(modifier = Modifier.size(34.dp))
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = "账本成员",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun MemberHeaderCell(
    contact: CustomerPermissionContact,
    dividerColor: Color,
) {
    Column(
        modifier = Modifier
            .width(MemberColumnWidth)
            .height(HeaderHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .permissionCellBorder(
                dividerColor = dividerColor,
                bottom = true,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A placeholder still takes the full width, height and bottom border, but stays empty, so
        // the header row keeps its column grid.
        if (!contact.isPlaceholder) {
            MemberAvatar(
                portrait = contact.portrait,
                modifier = Modifier.size(34.dp),
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = contact.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun PermissionTitleColumn(
    rows: List<CustomerPermissionRow>,
    dividerColor: Color,
) {
    Column(
        modifier = Modifier
            .width(LeftColumnWidth)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One title cell per row, in list order. With empty rows the column is blank but still
        // full width.
        rows.forEach { row ->
            IndexedTitleCell(
                row = row,
                dividerColor = dividerColor,
            )
        }
    }
}
