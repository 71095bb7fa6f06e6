package cn.valrorio.book.pages.book.car.authority

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/*
 * The authority screen's permission row built from a list of roles,
 * and the toggle cell that each role column shows.
 */

@Composable
private fun AuthorityPermissionRow(
    config: AuthorityRowConfig,
    showBottomDivider: Boolean,
    roles: List<AuthorityRoleState>,
    auth: Map<String, Any?>,
    enabled: Boolean,
    onToggle: (Int, String) -> Unit,
) {
    Row(
        modifier = Modifier
            .width(totalRoleWidth(roles))
            .height(rowHeight(config.title))
            .background(colorResource(id = R.color.color_FFFFFF))
            .authorityCellBorder(
                colorResource(id = R.color.color_DCDCDC),
                showBottom = showBottomDivider,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        roles.forEachIndexed { index, roleState ->

            // Roles without a saved id read the built-in field at their column; saved roles use the custom field.
            val fieldId = if (roleState.id > 0) {
                config.customField
            } else {
                // When there are more roles than built-in fields, the extra columns fall back to
                // the custom field rather than failing on the index.
                config.fields.getOrElse(index) { config.customField }
            }

            // Saved roles keep their own auth map, so their state comes from roleState.auth;
            // unsaved roles share the screen-level auth map.
            val checked = (if (roleState.id > 0) roleState.auth[fieldId] else auth[fieldId]).asBoolean()
            // The click lambda is remembered on onToggle, index and fieldId, so recomposition
            // reuses it and the toggle reports the column's index with the field that column
            // reads.
            ToggleCell(
                checked = checked,
                enabled = enabled,
                width = roleColumnWidth(roles.size),
                onClick = remember(onToggle, index, fieldId) { { onToggle(index, fieldId) } }
            )
        }
        // A trailing column after the role cells that always shows "-" for this row.
        Box(
            modifier = Modifier
                .width(customColumnWidth())
                .height(rowHeight(title = config.title)),
            contentAlignment = Alignment.Center
        ) {

            Text(
                text = "-",
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }

}

@Composable
private fun ToggleCell(
    checked: Boolean,
    enabled: Boolean,
    width: Dp,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .clickable(
                onClick = remember(onClick) { { onClick() } }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The toggle2 image marks checked and toggle1 unchecked; it carries no content
        // description.
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(width = 40.dp, height = 22.dp)
        )
    }
}
