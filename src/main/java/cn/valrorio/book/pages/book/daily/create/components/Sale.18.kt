package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Holds every default for a new sale form. Each change makes a new copy.
 */
data class SaleState(
    val customerName: String = "",
    val cancelFlag: String = "0",
    val customer: BaseDetailCustomer? = null,
    val customerOptions: List<BaseDetailCustomer> = listOf(),
    val customerOptionsDrawer: List<BaseDetailCustomer> = listOf(),
    val carrierName: String = "",
    val barn: Barn? = null,
    val barnOptions: List<Barn> = listOf(),
    val carReceiptBusiness: Int = 1,
    val carReceiptForm: Int = 1,
    val carReceiptPrice: Int = 1,
    val carReceiptNet: Double = 0.0,
    val carReceiptTare: Double = 0.0,
    val carrier: BaseDetailCarrier? = null,
    val carrierOptions: List<BaseDetailCarrier> = listOf(),
    val carrierOptionsDrawer: List<BaseDetailCarrier> = listOf(),
    val vehicleNumber: String = "",
    val vehicleNumberOptions: List<String> = listOf(),
    val freight: Double = 0.0,
    val goods: BaseDetailGoods? = null,
    val goodsOptions: List<BaseDetailGoods> = listOf(),
    val goodsOptionsDrawer: List<BaseDetailGoods> = listOf(),
    val saleRemarks: String = "",
    val editFreightDoNetFlag: Boolean = false,
    val enableByDeliverDoorFlag: Boolean = false,
    val audioRecorderState: AudioRecorderState = AudioRecorderState(),
    val requiredFocusHint: String = "",
    val barnDrawer: Barn? = null,
    val carrierDrawer: BaseDetailCarrier? = null,
    val customerDrawer: BaseDetailCustomer? = null,
    val goodsDrawer: BaseDetailGoods? = null
)

// Whether the remarks field may take focus from the system input
private val LocalSaleSystemInputFocusEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Remarks input on a light grey rounded box, at least 50dp tall, with a font size scaled by the
 * display service.
 */
@Composable
private fun SaleRemarksEditor(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onBlockedClick: () -> Unit
) {
    // Read once per composition. When false, the field cannot take focus even while enabled.
    // Without a provider it is true.
    val systemInputEnabled = LocalSaleSystemInputFocusEnabled.current
    // The click handler is active only while the editor is disabled, so a tap on a disabled editor
    // reaches onBlockedClick, and taps on an enabled one go to the text field.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .clickable(enabled = !enabled) { onBlockedClick() }
    ) {
        // Input is cut to its first 500 characters before reaching onValueChange, so a longer
        // paste keeps only the start, and state never holds more than 500.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(500)) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .focusProperties { canFocus = systemInputEnabled },
            enabled = enabled,
            textStyle = TextStyle(color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(14f).sp),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The placeholder shows while the value is blank, whitespace included, and is
                    // drawn before the inner field so typed text sits above it.
                    if (value.isBlank()) Text(text = "备注信息", color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(14f).sp)
                    innerTextField()
                }
            }
        )
    }
}
