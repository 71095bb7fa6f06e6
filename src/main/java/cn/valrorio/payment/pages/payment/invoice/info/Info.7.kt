package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.constants.LocationData
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.models.InfoInvoiceInfo

private val InvoiceInfoRed = Color(0xFFC40000)
private val InvoiceInfoWhite = Color(0xFFFFFFFF)

@Composable
private fun InvoiceSubmitButtonBar(
    cardBackground: Color,
    dividerColor: Color,
    modifier: Modifier = Modifier,
    onSubmit: () -> Unit
) {
    Column(modifier = modifier.fillMaxWidth().background(cardBackground)) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        Box(
            modifier = Modifier.fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(InvoiceInfoRed)
                    .clickable(onClick = onSubmit),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "确定",
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    color = InvoiceInfoWhite
            )
        }
        }
    }
}

// Province labels without Taiwan, Hong Kong and Macau, plus a few extra cities appended if missing.
private fun buildProvinceOptions(): List<PickerItem> {
    val excluded = setOf("台湾", "香港", "澳门")
    val locationLabels = LocationData.items
        .map { it.label }
        .filter { it !in excluded }
        .distinct()
    // Label and value are the same string. The list is mutable so the extra cities can be
    // appended.
    val options = locationLabels.mapTo(mutableListOf()) { PickerItem(it, it) }
    val additional = listOf("大连", "宁波", "厦门", "青岛", "深圳")
    additional.forEach { label ->
        if (options.none { it.label == label }) {
            options.add(PickerItem(label, label))
        }
    }
    return options
}

private fun setInvoiceInfoState(
    infoState: MutableState<InfoInvoiceInfo>,
    value: InfoInvoiceInfo
) {
    // Replaces the whole object, so composables reading this state recompose.
    infoState.value = value
}
