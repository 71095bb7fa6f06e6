package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onCodeChanged(codeState: MutableState<String>, value: String) {
    // Pasted or over-long input keeps only its first six characters. Unlike the phone field,
    // non-digit characters are kept.
    setCode(codeState, value.take(6))
}

// Keeps only the digits of the input, at most 11 of them.
private fun onPhoneChanged(phoneState: MutableState<String>, value: String) {
    setPhone(phoneState, value.filter { it.isDigit() }.take(11))
}

private fun launchLoad(
    scope: CoroutineScope,
    requestIdState: MutableState<Int>,
    initBusyState: MutableLongState,
    submitBusyState: MutableState<Boolean>,
    customerState: MutableState<Map<String, Any?>>,
    qualificationState: MutableState<List<Map<String, Any?>>>,
    operatorState: MutableState<List<Map<String, Any?>>>,
    bookingOperatorState: MutableState<String>,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    errorState: State<String>
) {
    // The load runs in the caller's scope, so this returns at once and the load stops when that
    // scope is cancelled.
    scope.launch {
        loadApplyCarsData(
            requestIdState = requestIdState,
            initBusyState = initBusyState,
            submitBusyState = submitBusyState,
            customerState = customerState,
            qualificationState = qualificationState,
            operatorState = operatorState,
            bookingOperatorState = bookingOperatorState,
            phoneState = phoneState,
            codeState = codeState,
            errorState = errorState
        )
    }
}

@Composable
private fun CustomerInfoCard(customer: Map<String, Any?>) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 8.dp)
    ) {
        InfoRow("价格范围", customerPriceText(customer))
        InfoRow("车型要求", joinTextList(customer["carTypes"], "不限"))
        InfoRow("品牌要求", customerBrandText(customer))
        // Whitespace-only text counts as empty and shows "不限".
        InfoRow("车龄要求", customer["carAge"].asString().trim().ifBlank { "不限" })
        InfoRow("外观颜色", joinTextList(customer["outColors"], "不限"))
        InfoRow("内饰颜色", joinTextList(customer["innerColors"], "不限"))
        // Blank remarks show "无" rather than "不限", since there is no limit to describe.
        InfoRow("其他备注", customer["remarks"].asString().trim().ifBlank { "无" })
    }
}

/**
 * One label/value line of the customer card. The fixed 72.dp label width keeps all values starting
 * at the same x.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            Modifier.width(72.dp),
            colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(13f).sp
        )
        // The value takes the rest of the row. Long text is cut to two lines ending in an ellipsis
        // rather than growing the row.
        Text(
            value,
            Modifier.weight(1f),
            colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
