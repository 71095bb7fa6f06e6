package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * Every contact column gets this fixed width, so four contacts take 290dp before the filler
 * column.
 */
private val MemberColumnWidth = 72.5.dp

@Composable
private fun PermissionMatrix(
    modifier: Modifier,
    contacts: List<CustomerPermissionContact>,
    rows: List<CustomerPermissionRow>,
    horizontalScrollState: ScrollState,
    dividerColor: Color,
    enabled: Boolean,
    onApproverClick: (CustomerPermissionContact) -> Unit,
    onToggleClick: (CustomerPermissionContact, CustomerPermissionKey) -> Unit
) {
    // One horizontal scroll moves the member columns and the filler together under the caller's
    // shared state.
    Row(
        modifier = modifier.horizontalScroll(horizontalScrollState),
        verticalAlignment = Alignment.Top
    ) {
        // The grid has one column per contact and one cell per row, so with no contacts only the
        // filler column shows.
        contacts.forEach { contact ->
            Column(modifier = Modifier.width(MemberColumnWidth)) {
                rows.forEach { row ->
                    PermissionValueCell(
                        contact = contact,
                        row = row,
                        dividerColor = dividerColor,
                        enabled = enabled,
                        { onApproverClick(contact) }
                    ) { key ->
                        onToggleClick(contact, key)
                    }
                }
            }
        }
        // Placed last, so the filler always follows the final member column.
        PermissionTrailingColumn(
            rows = rows,
            dividerColor = dividerColor
        )
    }
}

// Blank filler cells after the member columns, one per row.
@Composable
private fun PermissionTrailingColumn(
    rows: List<CustomerPermissionRow>,
    dividerColor: Color
) {
    Column(modifier = Modifier.width(50.dp)) {
        // Each spacer takes row.height, so each filler cell is as tall as its row.
        rows.forEach { row ->
            Spacer(
                modifier = Modifier
                    .width(50.dp)
                    .height(row.height)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .permissionCellBorder(dividerColor, true)
            )
        }
    }
}
