package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * Full-width, 50dp row with the label on the left and the value or placeholder on the right. A tap
 * anywhere on the row calls onClick.
 */
@Composable
private fun SelectRow(
    label: String,
    value: String,
    placeholder: String,
    cardBg: Color,
    onClick: () -> Unit
) {
    // background and clickable come before padding, so the fill and the tap area cover the whole
    // row, padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 12.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Font size goes through the display service from a base of 15, so it follows the app's
        // text scaling.
        Text(
            label,
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        // With SpaceBetween this group sits at the end, and its start padding keeps it at least
        // 15dp from the label.
        Row(
            modifier = Modifier.padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank value shows the placeholder in a lighter color
            Text(
                text = if (value.isBlank()) placeholder else value,
                color = colorResource(id = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                "\uEAB5",
                14f,
                colorResource(R.color.color_000000),
                null,
                Modifier.padding(start = 7.5.dp)
            )
        }
    }
}

/**
 * Same row layout, with two choices in place of a value. The caller flips selectedSecond in
 * onClick.
 */
@Composable
private fun TogglePairRow(
    label: String,
    firstText: String,
    secondText: String,
    selectedSecond: Boolean,
    cardBg: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 12.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Exactly one choice shows as selected. When selectedSecond is false, the first choice
            // is the selected one.
            ToggleChoice(firstText, !selectedSecond)
            ToggleChoice(secondText, selectedSecond, Modifier.padding(start = 15.dp))
        }
    }
}
