package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Decoration for the WeChat field: shows a right-aligned hint while the field is empty.
@Composable
private fun wxLineContent(state: AskSellState, inner: @Composable () -> Unit) {
    if (state.wechat.isBlank()) {
        Text(
            text = "填写微信号",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End
        )
    }
    // Always drawn after the hint, so typing and the cursor still work while the hint shows.
    inner()
}

@Composable
private fun RemarkBox(value: String, onChange: (String) -> Unit) {
    val textStyle = TextStyle(color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(13f).sp)
    // The first padding acts as an outer margin and the last as inner spacing inside the grey
    // background.
    BasicTextField(value = value, onValueChange = onChange, modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp).fillMaxWidth().height(92.dp).clip(RoundedCornerShape(3.dp)).background(colorResource(R.color.color_F0F0F0)).padding(horizontal = 10.dp, vertical = 8.dp), textStyle = textStyle, decorationBox = { inner ->
        if (value.isBlank()) Text("填写备注说明", color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(13f).sp)
        inner()
    })
}

@Composable
private fun ConfirmDialog(text: String, cancelText: String = "取消", confirmText: String = "确定", showCancel: Boolean = true, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, title = { Text("提示") }, text = { Text(text) }, confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = Color(0xFFC40000)) } }, dismissButton = { if (showCancel) TextButton(onClick = onDismiss) { Text(cancelText) } })
}

private fun defaultAskSellState(shop: Shop?) = AskSellState(carLocation = defaultStoreLocationText(shop), showCarLocation = defaultStoreLocationText(shop))
private fun defaultStoreLocationText(shop: Shop?): String {
    // A null shop or missing storeLocation gives an empty location.
    val location = shop?.storeLocation ?: return ""
    val provinceName = toShortLocationName(location.province)
    val cityName = toShortLocationName(location.city)
    return when {
        provinceName.isBlank() && cityName.isBlank() -> ""
        // Equal names collapse to one, so a province and city of "X" show "X" rather than "X-X".
        provinceName == cityName || cityName.isBlank() -> provinceName
        else -> "$provinceName-$cityName"
    }
}

/**
 * Returns the message for the first missing field in this order, or "" when the form passes.
 */
private fun validateAskSell(form: AskSellState): String = when {
    form.carBrandId.trim().isBlank() -> "请选择车型"
    form.firstLicenceDate.trim().isBlank() -> "请选择首次上牌"
    form.vehicleMileage.trim().isBlank() -> "请输入表显里程"
    form.carColor.trim().isBlank() -> "请选择外观/内饰颜色"
    form.licenseAttribution.trim().isBlank() -> "请选择车牌归属地"
    form.carLocation.trim().isBlank() -> "请选择车辆所在地"
    form.nickname.trim().isBlank() -> "请输入您的称呼"
    // Either contact is enough: the check fails only when phone, wechat and wx are all blank.
    form.phone.trim().isBlank() && form.wechat.trim().isBlank() && form.wx.trim().isBlank() -> "请输入您的手机号或微信"
    // The phone format is checked only when a phone is given. It must be 11 digits, starting with
    // 1 and then 3-9, e.g. "13812345678".
    form.phone.trim().isNotBlank() && !Regex("^1[3-9][0-9]{9}$").matches(form.phone.trim()) -> "请输入正确的手机号"
    else -> ""
}
