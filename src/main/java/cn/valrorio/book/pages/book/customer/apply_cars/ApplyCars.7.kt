package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.Item
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// Content of the car selection row: required label, then the chosen car system
// (or a placeholder) right-aligned with a trailing arrow icon.
@Composable
private fun RowScope.selectCarRowContent(
    carId: Long,
    selectedCar: Map<String, Any?>
) {
    RequiredLabel("选择车辆")
    Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Any carId of zero or below counts as "no car chosen" and shows the grey placeholder.
        val carName = if (carId > 0L) {
            // A chosen car with a blank carSystem falls back to a generic label, so the selected
            // state never renders empty text.
            selectedCar["carSystem"].asString().trim().ifBlank { "已选择车辆" }
        } else {
            "请选择"
        }
        // fill = false lets a long name shrink and ellipsize so the arrow stays visible, while a
        // short name keeps its own width and stays right-aligned next to the arrow.
        Text(
            modifier = Modifier.weight(1f, fill = false),
            text = carName,
            color = colorResource(id = if (carId > 0L) R.color.color_272727 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            modifier = Modifier.padding(start = 8.dp),
            code = "\uEAC3",
            size = 13f,
            color = colorResource(id = R.color.color_A9A9A9)
        )
    }
}

/**
 * Shows the bill as a shop item card, centered on a white strip and capped at 700f wide.
 */
@Composable
private fun SelectedCarCard(
    bill: Map<String, Any?>,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Item(
            data = bill.toShopItemData(),
            stockLabel = "库存",
            maxWidth = 700f,
            onCardClick = onClick
        )
    }
}

/**
 * Required price field: label, right-aligned input, then a unit suffix.
 */
@Composable
private fun PriceInputRow(
    title: String,
    value: String,
    suffix: String,
    placeholder: String,
    keyboardType: KeyboardType,
    maxLength: Int,
    onValueChange: (String) -> Unit
) {
    FormRowContainer {
        RequiredLabel(title)
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The input takes the remaining width so the suffix keeps its natural size at the
            // row's end.
            ApplyBasicInput(
                value,
                placeholder,
                keyboardType,
                maxLength,
                Modifier.weight(1f),
                onValueChange
            )
            Text(
                modifier = Modifier.padding(start = 8.dp),
                text = suffix,
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}
