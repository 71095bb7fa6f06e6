package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.discover.R

// One tappable selection row, with its label, current value or placeholder,
// and a trailing icon.
@Composable
private fun DrivingLicenseSelectRow(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // clickable comes before padding, so the whole 45dp row, including the horizontal padding,
        // responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DrivingLicenseFieldLabel(label)
            // A blank value shows the placeholder. A value equal to the placeholder text also gets
            // the grey placeholder colour, so only a real, different value is drawn dark.
            Text(
                text = value.ifBlank { placeholder },
                color = colorResource(
                    if (value.isNotBlank() && value != placeholder) R.color.color_333333 else R.color.color_8B8B8B,
                ),
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                "\ueab5",
                14.dp,
                colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 10.dp),
            )
        }

        // The divider sits inside the Column, below the row and outside its padding, so it spans
        // the full width.
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}
