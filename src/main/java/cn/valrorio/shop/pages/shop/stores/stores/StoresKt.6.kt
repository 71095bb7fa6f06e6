package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R

private fun LazyListScope.askSellItems(
    state: AskSellState,
    onStateChange: (AskSellState) -> Unit,
    onCarSystemClick: () -> Unit,
    onFirstLicenceDateClick: () -> Unit,
    onCarColorClick: () -> Unit,
    onLicenseAttributionClick: () -> Unit,
    onCarLocationClick: () -> Unit,
    onWxChange: (String) -> Unit,
    onConsultClick: () -> Unit,
) {
    // The whole form is one lazy item, so it is composed and scrolled as a single block.
    item {
        // Blank values show the "请选择" placeholder instead of an empty line.
        FormLine("品牌车型", state.carSystem.ifBlank { "请选择" }, onCarSystemClick)
        FormLine("首次上牌", state.firstLicenceDate.ifBlank { "请选择" }, onFirstLicenceDateClick)
        // Mileage input is clamped; the user is told when the typed value was cut down
        val onVehicleMileageChange = remember(onStateChange, state) {
            { value: String ->
                val v = value.filterMileage()
                // The toast fires whenever filterMileage changed the typed text. The filtered
                // value is still stored, so the field never holds the rejected input.
                if (v != value) Uni.showToast("最多200万公里，保留2位小数")
                onStateChange(state.copy(vehicleMileage = v))
            }
        }
        InputLine("表显里程", state.vehicleMileage, "请输入", suffix = "万公里", keyboardType = KeyboardType.Decimal, onValueChange = onVehicleMileageChange)
        FormLine("外观/内饰颜色", state.carColor.ifBlank { "请选择" }, onCarColorClick)
        FormLine("车牌归属地", state.licenseAttribution.ifBlank { "请选择" }, onLicenseAttributionClick)
        // The location row shows only when it differs from the plate location. When both are
        // equal, including both blank, the plate location alone is shown.
        if (state.licenseAttribution != state.carLocation) {
            FormLine("车辆所在地", state.carLocation.ifBlank { "请选择" }, onCarLocationClick)
        }
        Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
        NameSexLine(state, onStateChange)
        PhoneWxToggleLine(state, onStateChange)
        if (state.hadWx) {
            WxLine(state, onStateChange, onWxChange)
        }
        // Keyed on state so the lambda copies the current state; a stale capture would overwrite
        // newer edits.
        val onRemarksChange = remember(onStateChange, state) {
            { value: String ->
                onStateChange(state.copy(remarks = value.take(500)))
            }
        }
        // Remarks over 500 characters are cut silently, with no toast, unlike mileage.
        RemarkBox(state.remarks, onRemarksChange)
        Row(
            modifier = Modifier
                .padding(start = 15.dp, top = 35.dp, end = 15.dp, bottom = 24.dp)
                .fillMaxWidth()
                .height(45.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFC40000))
                .clickable { onConsultClick() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "立即咨询", color = Color.White, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold)
        }
    }
}
