/*
 * Renders one entry of a subject statistics list as a pressable Compose block with a header row
 * (date, num and a trailing icon) above a body row (summary, debit/credit amounts, balance with a
 * direction marker). The map-based Item overload turns loosely typed params, JSONObjects or JSON
 * strings into SubjectsItemData and delegates to the typed overload. The typed overload normalizes
 * the item once and hands that copy to every cell and to the click callback. The private helpers
 * coerce JSON-like values into strings, floats and amounts, and subjectsAmountText formats amounts
 * for display.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Map-driven entry point: accepts an already built item, a nested map or JSON under "item", or the
 * item fields directly in params.
 */
@Composable
fun Item(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onClickItem: (SubjectsItemData) -> Unit = {},
) {
  // If params["item"] is absent or cannot be converted (for example an Int), the top-level keys
  // "date", "num", "orien", "summary", "jie", "dai" and "balance" are read instead.
  val item = asSubjectsItemData(params["item"]) ?: params.toSubjectsItemData()
  // A missing or non-numeric width falls back to 375 ("abc" gives 375f, "400" gives 400f, true
  // gives 1f).
  val screenWidthVp = params["screenWidthVp"].asFloat(375f)

  Item(
    item = item,
    screenWidthVp = screenWidthVp,
    onClickItem = onClickItem,
  )
}

@Composable
fun Item(
  item: SubjectsItemData,
  screenWidthVp: Float = 375f,
  modifier: Modifier = Modifier,
  onClickItem: (SubjectsItemData) -> Unit = {},
) {
  // Normalizing here means every cell and onClickItem see the same trimmed strings and coerced
  // amounts.
  val displayItem = item.normalized()
  // The source is remembered so that press tracking survives recomposition, and its pressed state
  // picks the background color.
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()
  // The header and body rows paint their own backgrounds, so they receive this color too;
  // otherwise they would hide the pressed color.
  val backgroundColor = if (isPressed) {
    colorResource(R.color.color_pressed)
  } else {
    colorResource(R.color.color_FFFFFF)
  }

  // The padding comes before background, so the 5dp gap above the block stays unpainted.
  // indication = null removes the ripple, so the background color is the only press feedback.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .padding(top = 5.dp)
      .background(backgroundColor)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = { onClickItem(displayItem) },
      ),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    SubjectsItemHeader(displayItem, backgroundColor)
    SubjectsItemBody(displayItem, backgroundColor)
    HorizontalDivider(
      thickness = 0.5.dp,
      color = colorResource(R.color.color_DCDCDC),
    )
  }
}

/**
 * The date and num group takes the remaining width through weight(1f), so the trailing icon always
 * keeps its size, and both texts ellipsize on a single line.
 */
@Composable
private fun SubjectsItemHeader(item: SubjectsItemData, backgroundColor: Color) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(32.5.dp)
      .background(backgroundColor)
      .padding(start = 15.dp, end = 15.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    Row(
      modifier = Modifier.weight(1f),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      Text(
        text = item.date,
        modifier = Modifier.padding(end = 5.dp),
        color = colorResource(R.color.color_A9A9A9),
        fontSize = getDisplayService().getFontSize(12f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Text(
        text = item.num,
        color = colorResource(R.color.color_A9A9A9),
        fontSize = getDisplayService().getFontSize(12f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    Icon(
      symbol = "\uEAC3",
      iconSize = 13f,
      iconColor = colorResource(R.color.color_A9A9A9),
    )
  }

  // This divider separates the header from the body. The divider inside Item closes the whole
  // block.
  HorizontalDivider(
    thickness = 0.5.dp,
    color = colorResource(R.color.color_DCDCDC),
  )
}

/**
 * Three fixed-width cells (90, 110 and 110 dp) are spread across the row by SpaceBetween.
 */
@Composable
private fun SubjectsItemBody(item: SubjectsItemData, backgroundColor: Color) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(backgroundColor)
      .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    SummaryCell(item)
    DebitCreditCell(item)
    BalanceCell(item)
  }
}

@Composable
private fun SummaryCell(item: SubjectsItemData) {
  Row(
    modifier = Modifier.width(90.dp),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Up to two lines of summary, tinted by the entry's direction through summaryTone.
    Text(
      text = item.summaryText(),
      color = item.summaryTone(),
      fontSize = getDisplayService().getFontSize(12f).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
  }
}

/**
 * After a 40dp lead, debit and credit each appear only when they hold an amount, and the 5dp gap
 * appears only when both do. With jie = 0 and dai = "12.5", only the dai icon and "12.50" are
 * shown.
 */
@Composable
private fun DebitCreditCell(item: SubjectsItemData) {
  Row(
    modifier = Modifier.width(110.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Spacer(Modifier.width(40.dp))
    if (item.jie.hasSubjectsAmount()) {
      AmountWithIcon(item.jie, R.drawable.jie)
    }
    if (item.jie.hasSubjectsAmount() && item.dai.hasSubjectsAmount()) {
      Spacer(Modifier.width(5.dp))
    }
    if (item.dai.hasSubjectsAmount()) {
      AmountWithIcon(item.dai, R.drawable.dai)
    }
  }
}

/**
 * Right-aligned direction marker followed by the balance. A balance without an amount shows a grey
 * "0".
 */
@Composable
private fun BalanceCell(item: SubjectsItemData) {
  Row(
    modifier = Modifier.width(110.dp),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.End,
  ) {
    DirectionIcon(item.orien)
    Text(
      text = item.balanceText(),
      color = if (item.balance.hasSubjectsAmount()) {
        colorResource(R.color.color_000000)
      } else {
        colorResource(R.color.color_A9A9A9)
      },
      fontSize = getDisplayService().getFontSize(12f).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}

@Composable
private fun AmountWithIcon(amount: Any?, iconRes: Int) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Image(
      painter = painterResource(iconRes),
      contentDescription = null,
      modifier = Modifier
        .padding(end = 5.dp)
        .size(15f.dp),
      contentScale = ContentScale.Fit,
    )
    Text(
      text = amount.subjectsAmountText(),
      color = colorResource(R.color.color_000000),
      fontSize = getDisplayService().getFontSize(12f).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}

/**
 * "借" and "贷" reuse the debit and credit drawables, and "平" draws a filled circle with the
 * character in it. Any other value, blank included, draws nothing.
 */
@Composable
private fun DirectionIcon(orien: String) {
  when (orien) {
    "借" -> DirectionImage(R.drawable.jie)
    "贷" -> DirectionImage(R.drawable.dai)
    "平" -> {
      Box(
        modifier = Modifier
          .padding(end = 5.dp)
          .size(15f.dp)
          .background(
            color = colorResource(R.color.color_DCDCDC),
            shape = CircleShape,
          ),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = "平",
          color = colorResource(R.color.color_FFFFFF),
          fontSize = getDisplayService().getFontSize(10f).sp,
          maxLines = 1,
        )
      }
    }
  }
}

@Composable
private fun DirectionImage(iconRes: Int) {
  Image(
    painter = painterResource(iconRes),
    contentDescription = null,
    modifier = Modifier
      .padding(end = 5.dp)
      .size(15f.dp),
    contentScale = ContentScale.Fit,
  )
}

/**
 * Each of the two directions maps to its own color resource, and every other value uses the black
 * resource.
 */
@Composable
private fun SubjectsItemData.summaryTone(): Color =
  when (orien) {
    "借" -> colorResource(R.color.color_279F45)
    "贷" -> colorResource(R.color.color_C40000)
    else -> colorResource(R.color.color_000000)
  }

/**
 * Amounts go through asSubjectsValue again because an item built directly in code may hold
 * non-scalar values. Those become "".
 */
private fun SubjectsItemData.normalized(): SubjectsItemData =
  copy(
    date = date.trim(),
    num = num.trim(),
    orien = orien.trim(),
    summary = summary.trim(),
    jie = jie.asSubjectsValue(),
    dai = dai.asSubjectsValue(),
    balance = balance.asSubjectsValue(),
  )

/**
 * A blank or whitespace-only summary is displayed as "-".
 */
private fun SubjectsItemData.summaryText(): String =
  summary.ifBlank { "-" }

/**
 * A balance of 0, blank text, false or a non-scalar value renders as "0".
 */
private fun SubjectsItemData.balanceText(): String =
  if (balance.hasSubjectsAmount()) balance.subjectsAmountText() else "0"

/**
 * Missing keys give empty strings through asString and asSubjectsValue, so the result is never
 * null.
 */
private fun Map<String, Any?>.toSubjectsItemData(): SubjectsItemData =
  SubjectsItemData(
    date = get("date").asString(),
    num = get("num").asString(),
    orien = get("orien").asString(),
    summary = get("summary").asString(),
    jie = get("jie").asSubjectsValue(),
    dai = get("dai").asSubjectsValue(),
    balance = get("balance").asSubjectsValue(),
  )

/**
 * Returns null when the value is neither an item nor convertible to a map, which lets the caller
 * fall back to params.
 */
private fun asSubjectsItemData(value: Any?): SubjectsItemData? =
  when (value) {
    is SubjectsItemData -> value
    else -> value.asMap()?.toSubjectsItemData()
  }

// Accepts a map, a JSONObject or a JSON string; anything else yields null.
private fun Any?.asMap(): Map<String, Any?>? =
  when (this) {
    is Map<*, *> -> entries.associate { (key, value) ->
      key.toString() to value.toJsonValue()
    }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }

/**
 * A linked map keeps the JSON key order, and nested objects and arrays are converted recursively
 * through toJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val result = linkedMapOf<String, Any?>()
  val keys = this.keys()
  while (keys.hasNext()) {
    val key = keys.next()
    // opt yields JSONObject.NULL for a JSON null, and toJsonValue turns that into a Kotlin null.
    result[key] = opt(key).toJsonValue()
  }
  return result
}

/**
 * Arrays are converted element by element in index order with the same rules.
 */
private fun JSONArray.toListValue(): List<Any?> = List(length()) { index -> opt(index).toJsonValue() }

/**
 * Numbers and booleans become their text (12 gives "12"), while blank strings, maps, lists and
 * nulls give the default.
 */
private fun Any?.asString(default: String = ""): String =
  when (this) {
    // JSONObject.NULL is a non-null sentinel object, so it must be matched explicitly next to
    // null.
    null, JSONObject.NULL -> default
    is String -> ifBlank { default }
    is Number, is Boolean -> toString()
    else -> default
  }

private fun Any?.asFloat(default: Float = 0f): Float =
  when (this) {
    is Number -> toFloat()
    is String -> toFloatOrNull() ?: default
    is Boolean -> if (this) 1f else 0f
    else -> default
  }

/**
 * Recursively replaces JSON containers with Kotlin maps and lists and the JSON null sentinel with
 * null. Other values pass through unchanged.
 */
private fun Any?.toJsonValue(): Any? =
  when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
  }

/**
 * Only numbers, strings and booleans are kept as amounts, and everything else becomes "".
 */
private fun Any?.asSubjectsValue(): Any =
  when (this) {
    null, JSONObject.NULL -> ""
    is Number, is String, is Boolean -> this
    else -> ""
  }

/**
 * Strings are not parsed here, so "0" or "0.00" counts as an amount while the number 0 does not.
 */
private fun Any?.hasSubjectsAmount(): Boolean =
  when (this) {
    is Number -> this.toDouble() != 0.0
    is String -> trim().isNotEmpty()
    is Boolean -> this
    else -> false
  }

// Formats as a grouped amount with two decimals, dropping ".00".
private fun Any?.subjectsAmountText(): String {
  // Unparseable strings count as 0.0, so "abc" renders as "0".
  val number = when (this) {
    is Number -> this.toDouble()
    is String -> toDoubleOrNull() ?: 0.0
    is Boolean -> if (this) 1.0 else 0.0
    else -> 0.0
  }
  // NaN fails every comparison and infinities exceed MAX_VALUE, so both render as "0".
  if (!(abs(number) <= Double.MAX_VALUE)) {
    return "0"
  }
  // The absolute value is formatted so that the sign can be decided separately. For -1234.5 this
  // gives "1234.50".
  val formatted = String.format(Locale.US, "%.2f", abs(number))
  val parts = formatted.split(".")
  // Groups the integer part: "1234" becomes "1,234".
  val intPart = parts.getOrNull(0)?.toLongOrNull()?.let {
    NumberFormat.getIntegerInstance(Locale.US).format(it)
  } ?: "0"
  val decimalPart = parts.getOrNull(1) ?: ""
  // The sign is dropped when the rounded value is zero, so -0.001 renders as "0" rather than "-0".
  val sign = if (number < 0 && parts.joinToString(".") != "0.00") "-" else ""
  // Tracing -1234.5: the sign is "-" and the decimals are "50", giving "-1,234.50". For 12.0 the
  // decimals "00" are dropped, giving "12".
  return if (decimalPart == "00") "$sign$intPart" else "$sign$intPart.$decimalPart"
}
