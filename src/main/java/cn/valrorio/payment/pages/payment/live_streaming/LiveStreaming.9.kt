package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.services.getConfigService
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboItem
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import kotlin.random.Random

private val LiveWhite = Color.White

@Composable
private fun LivePrimaryButton(
    text: String,
    background: Color,
    modifier: Modifier,
    onClick: () -> Unit,
    subText: String = ""
) {
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(background)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = text,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    color = LiveWhite,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With the default empty subText, only the main label shows.
                if (subText.isNotBlank()) {
                    Text(
                        text = subText,
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        color = LiveWhite,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
        }
    }
}

internal fun readLiveButtonConfig(): LiveButtonConfig {
    val config = getConfigService().getConfig()
    // yingyong is always on. Each buy option is on for any nonzero config value, so negative
    // values enable it too.
    return LiveButtonConfig(
        yingyong = true,
        dyBuy = config.dyBuy != 0,
        ksBuy = config.ksBuy != 0
    )
}

/**
 * Blank fields in the item keep the current value. Price prefers money, then the item's price,
 * then the existing one. The date is always replaced by endTime, even when that is blank.
 */
internal fun PaymentZhiboParam.mergeDy(item: PaymentZhiboItem): PaymentZhiboParam {
    return copy(
        zhiboId = item.zhiboId.ifBlank { zhiboId },
        name = item.name.ifBlank { name },
        price = item.money.ifBlank { item.price.ifBlank { price } },
        date = item.endTime,
        status = item.status.ifBlank { status }
    )
}

/**
 * Same merge rules as mergeDy: blank fields keep the current value, and the date always takes
 * endTime.
 */
internal fun KsParam.mergeKs(item: PaymentZhiboItem): KsParam {
    return copy(
        zhiboId = item.zhiboId.ifBlank { zhiboId },
        name = item.name.ifBlank { name },
        price = item.money.ifBlank { item.price.ifBlank { price } },
        date = item.endTime,
        status = item.status.ifBlank { status }
    )
}

private fun buildPaymentCallbackId(): String {
    // Millisecond time plus a random number from 0 to 9999, so two IDs made in the same
    // millisecond differ only by that number.
    return "zhibo-payment-${System.currentTimeMillis()}-${Random.nextInt(10000)}"
}

// Accepts either a plain URI string or a map carrying it under "uri", "url" or "item".
private fun resolveContractAuthUri(value: Any?): String {
    val text = value.asText()
    // Only a non-blank String is returned directly. A blank string falls through to the map
    // lookup. If no key holds text, the result is empty.
    if (value is String && text.isNotBlank()) {
        return text.trim()
    }
    val map = value.asMap().orEmpty()
    return map["uri"].asText()
        .ifBlank { map["url"].asText() }
        .ifBlank { map["item"].asText() }
        .trim()
}

private fun setLiveButtonConfig(state: MutableState<LiveButtonConfig>, value: LiveButtonConfig) {
    state.value = value
}

internal fun setPaymentParam(state: MutableState<PaymentZhiboParam>, value: PaymentZhiboParam) {
    state.value = value
}

internal fun setKsParam(state: MutableState<KsParam>, value: KsParam) {
    state.value = value
}

internal fun setDyAccounts(state: MutableState<List<DyAccount>>, value: List<DyAccount>) {
    state.value = value
}

internal fun setKsAccounts(state: MutableState<List<KsAccount>>, value: List<KsAccount>) {
    state.value = value
}

internal fun setDyAuthStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setKsAuthStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}
