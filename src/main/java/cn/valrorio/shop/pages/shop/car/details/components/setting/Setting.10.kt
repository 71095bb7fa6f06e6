package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Icon
import cn.valrorio.shop.R

/**
 * The row holds no toggle state. A toggle shows a change only after the caller passes new
 * staffChecked or customerChecked values.
 */
@Composable
private fun ReportEditRow(
    icon: Int,
    title: String,
    subtitle: String,
    staffChecked: Boolean,
    customerChecked: Boolean,
    onStaffToggle: () -> Unit,
    onCustomerToggle: () -> Unit,
    onClick: () -> Unit
) {
    // clickable follows the size modifiers, so the whole 50dp full-width row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportTitle(
            icon = icon,
            title = title,
            reportSubtitle = subtitle,
            modifier = Modifier.padding(
                start = 15.dp
            )
        )

        // weight(1f) gives this inner row all the width left between the title and the trailing
        // icon, so the icon stays at the end and the toggles center in the gap.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {

            ToggleWithLabel(
                label = "\u5e97\u94fa\u6210\u5458\u67e5\u770b",
                checked = staffChecked,
                onToggle = onStaffToggle
            )
            Spacer(modifier = Modifier.width(14.dp))
            ToggleWithLabel(
                label = "\u5ba2\u6237\u67e5\u770b",
                checked = customerChecked,
                onToggle = onCustomerToggle
            )
        }

        // This matches ReportViewRow's trailing icon. The 15dp end inset mirrors the title's start
        // inset.
        Icon(
            icon = "\ueac3",
            size = 13f,
            color = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(
                end = 15.dp
            )
        )
    }
}

@Composable
private fun ReportViewRow(
    icon: Int,
    title: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no toggle group here, the title takes the weight instead, which keeps the trailing
        // icon at the end as in ReportEditRow.
        ReportTitle(
            icon = icon,
            title = title,
            reportSubtitle = "",
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = 15.dp
                )
        )

        Icon(
            icon = "\ueac3",
            size = 13f,
            color = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(
                end = 15.dp
            )
        )
    }
}
