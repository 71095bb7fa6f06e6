/*
 * Shows a deposit order detail screen built from navigation parameters. The parameters are turned
 * into a DepositOrderDetail by reading the "order" entry, or the parameter map itself when that
 * entry is missing. Maps, JSONObjects and JSON strings are all accepted, nested "order" keys are
 * unwrapped, and each field is coerced to a string or a long with a default. A LaunchedEffect
 * fills the remembered order and hasData state, and the body shows either an empty placeholder or
 * a card with amount, status and detail rows. If nothing usable is parsed and none of the
 * recognised keys is present, it shows a failure toast and calls onBack.
 */
package cn.valrorio.book.pages.book.deposit.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only used to record a failure while resolving the order from parameters.
 */
private val depositOrderLogger = Logger("DepositOrderPage")

/**
 * Route-level entry that renders the cashbook deposit page with the default modifier, passing on
 * only params and onBack.
 */
@Composable
fun BookDepositOrderOrderPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  CashbookDepositOrderPage(params = params, onBack = onBack)
}

@Composable
fun CashbookDepositOrderPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {}
) {
  // Starts as an empty detail with hasData false, so the first frame shows the empty state until
  // the effect below has run.
  var order by remember { mutableStateOf(DepositOrderDetail()) }
  var hasData by remember { mutableStateOf(false) }

  // Keyed on params, so the order is parsed again and the fallback check repeated whenever a
  // different params value arrives.
  LaunchedEffect(params) {
    // Any exception during parsing is logged and replaced by a fresh default detail, so the page
    // never crashes on malformed input.
    val result = runCatching { resolveDepositOrderFromParams(params) }
    result.exceptionOrNull()?.let { error ->
      depositOrderLogger.error("[DepositOrderPage] apply order failed", error.message)
    }
    order = result.getOrDefault(DepositOrderDetail())
    hasData = hasContent(order)
    // The page closes only when both checks fail. For example, an empty params map parses to id 0
    // with all strings "", hasContent is false, and no known key is present, so the toast is shown
    // and onBack is called. In contrast, {"order": "not json"} still contains the key, so the page
    // stays on the empty state.
    if (!hasData && !hasDepositOrderPayload(params)) {
      Uni.showFailToast("页面参数错误")
      onBack()
    }
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0))
  ) {
    NavBar(
      title = "订金详情",
      onBackClick = onBack
    )

    if (!hasData) {
      DepositOrderEmptyState()
    } else {
      DepositOrderContent(order = order)
    }
  }
}

@Composable
private fun DepositOrderContent(order: DepositOrderDetail) {
  // The outer column scrolls and supplies side padding; the inner column is the white rounded card
  // holding all order information.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0))
      .verticalScroll(rememberScrollState())
      .padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 20.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 16.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(colorResource(R.color.color_FFFFFF))
        .padding(bottom = 10.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(colorResource(R.color.color_F0F0F0))
          .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // A null or blank product falls back to a generic order title in this header.
        Text(
          text = order.product?.takeIf { it.isNotBlank() } ?: "订金订单",
          color = colorResource(R.color.color_111111),
          fontSize = getDisplayService().getFontSize(15f).sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
      }

      Text(
        text = "交易金额(元)",
        modifier = Modifier.padding(top = 24.dp),
        color = colorResource(R.color.color_606060),
        fontSize = getDisplayService().getFontSize(13f).sp
      )

      // The amount is shown as raw text with a leading plus sign and is not formatted as a number;
      // a blank fee is shown as "+0".
      Text(
        text = "+${feeText(order)}",
        modifier = Modifier.padding(top = 8.dp),
        color = colorResource(R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(32f).sp,
        fontWeight = FontWeight.Bold
      )

      Text(
        text = tradeStatusText(order),
        modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        color = colorResource(R.color.color_606060),
        fontSize = getDisplayService().getFontSize(12f).sp,
        fontWeight = FontWeight.Bold
      )

      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 8.dp)
      ) {
        // All rows except the deposit-source row can be copied, and the product text appears a
        // second time here as the description.
        DepositDetailRow(title = "订单号", value = order.orderNumber, copyable = true)
        DepositDetailRow(title = "交易号", value = order.tradeNumber, copyable = true)
        DepositDetailRow(title = "交易时间", value = order.tradeTime, copyable = true)
        DepositDetailRow(title = "订金来源", value = order.payType)
        DepositDetailRow(title = "付款人", value = payerText(order), copyable = true)
        DepositDetailRow(title = "收款商户", value = order.mchName, copyable = true)
        DepositDetailRow(
          title = "订金说明",
          value = order.product,
          copyable = true,
          isLast = true
        )
      }
    }
  }
}

/**
 * Renders one label/value line with a divider below it; a copy action is attached only when
 * copyable is set and the value is not blank.
 */
@Composable
private fun DepositDetailRow(
  title: String,
  value: String,
  copyable: Boolean = false,
  isLast: Boolean = false
) {
  val scope = rememberCoroutineScope()
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .then(
        if (copyable && !value.isNullOrBlank()) {
          Modifier.clickable {
            // The clipboard write and the toast run in a coroutine launched from this row's
            // remembered scope, with the value trimmed before it is copied.
            scope.launch {
              Uni.setClipboardData(value.trim())
              Uni.showSuccessToast("${title}已复制")
            }
          }
        } else {
          Modifier
        }
      )
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = title,
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(14f).sp
      )
      Spacer(modifier = Modifier.weight(1f))
      Text(
        text = value,
        modifier = Modifier.padding(start = 10.dp),
        color = colorResource(R.color.color_111111),
        fontSize = getDisplayService().getFontSize(14f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
      )
    }
    // The last row leaves out its divider so no line appears at the bottom edge of the card.
    if (!isLast) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(0.5.dp)
          .background(colorResource(R.color.color_DCDCDC))
      )
    }
  }
}

/**
 * Shown both before the effect finishes and when parsing produced no recognised content.
 */
@Composable
private fun DepositOrderEmptyState() {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0)),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Image(
      painter = painterResource(R.drawable.no_data),
      contentDescription = null,
      modifier = Modifier
        .padding(top = 40.dp)
        .height(125.dp),
      contentScale = ContentScale.Fit
    )
    Text(
      text = "暂无订单数据",
      modifier = Modifier.padding(top = 12.dp),
      color = colorResource(R.color.color_8B8B8B),
      fontSize = getDisplayService().getFontSize(14f).sp
    )
  }
}

/**
 * Prefers params["order"]. When that entry is missing or null, the whole map is read as flat order
 * fields; for example, {"id": 5, "product": "X"} gives id 5 and product "X".
 */
private fun resolveDepositOrderFromParams(params: Map<String, Any?>): DepositOrderDetail {
  val source = params["order"] ?: params
  return toDepositOrderDetail(source)
}

/**
 * Checks only whether a key is present, not its value, so {"id": null} still counts as a payload
 * and keeps the page open.
 */
private fun hasDepositOrderPayload(params: Map<String, Any?>): Boolean {
  return params.containsKey("order") ||
    params.containsKey("id") ||
    params.containsKey("orderNumber") ||
    params.containsKey("tradeNumber") ||
    params.containsKey("product") ||
    params.containsKey("totalFee")
}

/**
 * Anything that cannot be read as a map yields a default detail. If the map has an "order" value
 * that resolves to a map, the code recurses into it and ignores sibling keys. For example,
 * {"order": "{\"id\": 3}", "id": 9} gives id 3.
 */
private fun toDepositOrderDetail(value: Any?): DepositOrderDetail {
  val source = asRouteMap(value) ?: return DepositOrderDetail()
  val nestedOrder = asRouteMap(source["order"])
  if (nestedOrder != null) {
    return toDepositOrderDetail(nestedOrder)
  }

  // Missing keys become "" for strings and 0 for id, which is what the later blank checks depend
  // on.
  return DepositOrderDetail(
    id = asLong(source["id"], 0L),
    product = asString(source["product"], ""),
    totalFee = asString(source["totalFee"], ""),
    orderNumber = asString(source["orderNumber"], ""),
    tradeNumber = asString(source["tradeNumber"], ""),
    tradeTime = asString(source["tradeTime"], ""),
    payType = asString(source["payType"], ""),
    payName = asString(source["payName"], ""),
    payPhone = asString(source["payPhone"], ""),
    mchName = asString(source["mchName"], ""),
    tradeStatus = asString(source["tradeStatus"], "")
  )
}

/**
 * Only id, order number, trade number, product and fee count as content; a detail carrying only
 * tradeTime or payType is treated as empty.
 */
private fun hasContent(order: DepositOrderDetail): Boolean {
  return order.id > 0L ||
    !order.orderNumber.isNullOrBlank() ||
    !order.tradeNumber.isNullOrBlank() ||
    !order.product.isNullOrBlank() ||
    !order.totalFee.isNullOrBlank()
}

/**
 * A null or blank fee becomes "0"; any other value is returned untrimmed, exactly as given.
 */
private fun feeText(order: DepositOrderDetail): String {
  val fee = order.totalFee.orEmpty()
  return fee.ifBlank { "0" }
}

/**
 * Both parts present gives "name phone". If only one part is present, that part is shown alone,
 * and if neither is present the result is "".
 */
private fun payerText(order: DepositOrderDetail): String {
  val payerName = order.payName.orEmpty().trim()
  val payerPhone = order.payPhone.orEmpty().trim()
  return when {
    payerName.isNotBlank() && payerPhone.isNotBlank() -> "$payerName $payerPhone"
    payerName.isNotBlank() -> payerName
    else -> payerPhone
  }
}

/**
 * A null or blank status is displayed as a successful trade.
 */
private fun tradeStatusText(order: DepositOrderDetail): String {
  return order.tradeStatus.orEmpty().ifBlank { "交易成功" }
}

// Accepts a map, a JSONObject or a JSON string; anything else yields null.
private fun asRouteMap(value: Any?): Map<String, Any?>? {
  // A string that is not a JSON object, such as "abc" or "[1]", makes the constructor throw, and
  // runCatching turns that into null.
  return when (value) {
    is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
    is JSONObject -> value.toRouteMap()
    is String -> runCatching { JSONObject(value).toRouteMap() }.getOrNull()
    else -> null
  }
}

/**
 * Converts recursively into a LinkedHashMap that keeps the keys in the order the iterator returns
 * them. Nested objects and arrays become Kotlin maps and lists, so later lookups see only Kotlin
 * types.
 */
private fun JSONObject.toRouteMap(): Map<String, Any?> {
  val output = linkedMapOf<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    output[key] = when (val item = opt(key)) {
      is JSONObject -> item.toRouteMap()
      is JSONArray -> item.toRouteList()
      // Maps the JSONObject.NULL sentinel to a real null, so the field helpers fall back to their
      // defaults.
      JSONObject.NULL -> null
      else -> item
    }
  }
  return output
}

/**
 * Converts arrays the same way as objects, element by element in index order, replacing the NULL
 * sentinel with null.
 */
private fun JSONArray.toRouteList(): List<Any?> {
  val output = mutableListOf<Any?>()
  for (index in 0 until length()) {
    output += when (val item = opt(index)) {
      is JSONObject -> item.toRouteMap()
      is JSONArray -> item.toRouteList()
      JSONObject.NULL -> null
      else -> item
    }
  }
  return output
}

private fun asString(value: Any?, fallback: String): String {
  // Null and the JSON null sentinel give the fallback; any other value is converted with toString,
  // so 12.5 becomes "12.5" and true becomes "true".
  return when (value) {
    null, JSONObject.NULL -> fallback
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> value.toString()
  }
}

/**
 * Numbers are truncated by toLong, so 12.9 becomes 12. Strings must be whole integers: "42" gives
 * 42, while "4.2" gives the fallback. Booleans map to 1 or 0, and every other type gives the
 * fallback.
 */
private fun asLong(value: Any?, fallback: Long): Long {
  return when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: fallback
    is Boolean -> if (value) 1L else 0L
    else -> fallback
  }
}
