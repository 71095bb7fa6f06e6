package cn.valrorio.shop.pages.shop.car.details.components.setting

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

@Composable
private fun PriceRow(
    title: String,
    subtitle: String,
    value: String,
    valueColor: Color,
    onClick: () -> Unit
) {
    // The whole 50dp row is the click target, not only the value text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes weight 1f, so it fills the leftover width and the value keeps its own
        // width at the right edge.
        SettingLabel(title, subtitle, Modifier.weight(1f))
        PriceValue(value, valueColor, Modifier.padding(end = 15.dp))
    }
}

@Composable
private fun PriceValue(
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    // A blank value is shown greyed and normal weight; the unit suffix is hidden for "-1".
    val isEmpty = value.trim().isEmpty()
    // Both checks compare after trimming, so " -1 " also counts as unset.
    val isUnset = value.trim() == "-1"
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = priceDisplay(value),
            color = if (isEmpty) colorResource(R.color.color_A9A9A9) else valueColor,
            fontSize = 14.sp,
            fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A blank value is not "-1", so it still gets the suffix, drawn bold in valueColor even
        // though the text beside it is grey.
        if (!isUnset) {
            Text(
                text = "\u4e07\u5143",
                modifier = Modifier.padding(start = 5.dp),
                color = valueColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
