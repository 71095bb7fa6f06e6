/*
 * Renders one row of a selectable list of shenpi records, and converts loosely typed input (a Map,
 * a JSONObject or JSON text) into the SelectItemData that the row shows. SelectItem draws a header
 * with the proposer, price and date. Below it comes an info row chosen by item.type, and a badge
 * image is laid over the row when the status is "待审批". While the row is in composition it listens
 * for the "show-selected-shenpi" event and counts the events that arrive after a tap; comparing
 * that count with the last acknowledged one drives ReturnShakeBox. The formatting helpers derive
 * display text and colour from the record, and the as* helpers coerce each raw field, falling back
 * to a default instead of failing.
 */
package cn.valrorio.book.pages.book.shenpi.select.item

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole row is the click target. Because the default indication is turned off, the pressed
 * state read from interactionSource swaps the background colour instead.
 */
@Composable
fun SelectItem(
  item: SelectItemData = SelectItemData(),
  selected: Boolean = false,
  modifier: Modifier = Modifier,
  onItemClick: () -> Unit = {}
) {
  // Runs both the event increments and the click debounce. Its jobs are cancelled when the row
  // leaves composition.
  val coroutineScope = rememberCoroutineScope()
  // Set on tap and cleared by ReturnShakeBox's first callback. Incoming events raise deleteTotal
  // only while it is true.
  var showItem by remember { mutableStateOf(false) }
  var isNavigating by remember { mutableStateOf(false) }
  // deleteTotal counts accepted events and deleteCount holds the total at the last
  // acknowledgement; the shake flag is on only while they differ. Example: two events give a total
  // of 2 and a count of 0, so the flag is on. The first callback then sets the count to 2 and the
  // flag turns off until a third event makes the total 3.
  val deleteTotal = remember { mutableIntStateOf(0) }
  val deleteCount = remember { mutableIntStateOf(0) }
  // True between ReturnShakeBox's first and second callbacks. While it is set, events are ignored
  // and the shake flag is forced off.
  var isQuickSelectionActive by remember { mutableStateOf(false) }
  // The listener below is registered only once, under DisposableEffect(Unit), so it would
  // otherwise keep the values from the first composition. These wrappers let it read the current
  // ones.
  val latestShowItem by rememberUpdatedState(showItem)
  val latestQuickSelectionActive by rememberUpdatedState(isQuickSelectionActive)
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()
  // Keyed on Unit, so one subscription is made each time the row enters composition and it is
  // removed on dispose. Recomposition therefore does not stack up handlers.
  DisposableEffect(Unit) {
    val subscriptionId = EventUtil.on("show-selected-shenpi") {
      coroutineScope.launch {
        if (latestShowItem && !latestQuickSelectionActive) {
          deleteTotal.intValue += 1
        }
      }
    }
    // Passes the id returned by on, so only this row's listener is removed.
    onDispose {
      EventUtil.off(subscriptionId)
    }
  }
  Box (
    modifier
      .fillMaxWidth()
      .background(colorResource(if(isPressed) R.color.color_F0F0F0 else R.color.color_FFFFFF))
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = {
          // Ignore repeated taps until the navigation guard is released
          if (isNavigating) return@clickable
          isNavigating = true
          showItem = true
          onItemClick()
          coroutineScope.launch {
            // The guard stays up for 200 ms, so a second tap inside that window does nothing;
            // onItemClick has already run once for the first tap.
            delay(200)
            isNavigating = false
          }
        },
      ),
    contentAlignment = Alignment.TopCenter
  ) {
    Box (
      Modifier
        .fillMaxWidth(0.92f),
      contentAlignment = Alignment.TopStart
    ){
      // Arguments are positional: deleteTotal as a Long, the shake flag, a key built from type,
      // itemName, createTime and price, the modifier, and then two callbacks. Two rows whose four
      // key fields are equal produce the same key.
      ReturnShakeBox (
        deleteTotal.intValue.toLong(),
        deleteTotal.intValue > 0 && deleteCount.intValue != deleteTotal.intValue && !isQuickSelectionActive,
        "shenpi_select_${item.type}_${item.itemName}_${item.createTime}_${item.price}",
        Modifier.fillMaxWidth(),
        {
          // Acknowledges the pending events. Setting deleteCount equal to deleteTotal clears the
          // flag, and resetting showItem stops further events from counting until the next tap.
          isQuickSelectionActive = true
          deleteCount.intValue = deleteTotal.intValue
          showItem = false
        },
        {
          // Lifts the block, so later events are counted again.
          isQuickSelectionActive = false
        },
      ) {
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.5.dp, bottom = 12.5.dp)
        ) {
          SelectItemHeader(item)
          // Any other type gets only the header and the divider. "到店记录" is shown with the label
          // "客户售后记账" rather than its own name.
          when (item.type) {
            "车辆记账" -> SelectItemCarInfo(item, selected)
            "日常记账" -> SelectItemSimpleInfo("日常记账", item, selected)
            "到店记录" -> SelectItemSimpleInfo("客户售后记账", item, selected)
          }
          HorizontalDivider(
            modifier = Modifier.padding(top = 12.5.dp),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
          )
        }
      }
      // The badge is drawn after the content in the same Box, so it sits on top of it. Its
      // vertical offset is larger for "车辆记账" rows, whose info column is 45 dp tall against the 25
      // dp of the simple row.
      if(item.status == "待审批") {
        Image(
          painter = painterResource(
            if(item.recheck) R.drawable.approval2
            else R.drawable.approval
          ),
          contentDescription = null,
          modifier = Modifier
            .offset(146.dp,if(item.type == "车辆记账") 42.5.dp else 35.dp)
            .size(52.5.dp),
          contentScale = ContentScale.Fit,
        )
      }
    }
  }
}

/**
 * Builds a two-line header beside the portrait: the name, "(申请人)" and the price on the first line,
 * the date and the apply label on the second. Each text size comes from
 * getDisplayService().getFontSize, and each line height is that size plus 2, so a returned size of
 * 16 gives an 18 sp line height.
 */
@Composable
private fun SelectItemHeader(data: SelectItemData) {
  val scanTypeSizeSp = getDisplayService().getFontSize(15f)
  val personTypeSizeSp = getDisplayService().getFontSize(12f)
  val nameSizeSp = getDisplayService().getFontSize(16f)
  val applyPriceTypeSizeSp = getDisplayService().getFontSize(13f)
  val applyPriceSizeSp = getDisplayService().getFontSize(12f)
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    SelectItemPortrait(data.proposer.portrait)
    Column(
      modifier = Modifier
        .padding(start = 7.5.dp)
        .weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // weight(1f) lets the name take the remaining width and ellipsize, instead of pushing the
        // price out of the row.
        Row(
          modifier = Modifier.weight(1f),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text(
            text = data.proposer.name,
            color = colorResource(R.color.color_000000),
            fontSize = scanTypeSizeSp.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (scanTypeSizeSp + 2).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
          Text(
            text = "(申请人)",
            modifier = Modifier.padding(start = 7.5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = personTypeSizeSp.sp,
            lineHeight = (personTypeSizeSp + 2).sp,
            maxLines = 1,
          )
        }
        Text(
          text = priceText(data),
          modifier = Modifier.padding(start = 8.dp),
          color = priceColor(data),
          fontSize = nameSizeSp.sp,
          fontWeight = FontWeight.Bold,
          lineHeight = (nameSizeSp + 2).sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ){
        Text(
          text = dateText(data),
          color = colorResource(R.color.color_8B8B8B),
          fontSize = applyPriceTypeSizeSp.sp,
          lineHeight = (applyPriceTypeSizeSp + 2).sp,
          maxLines = 1,
        )
        Text(
          text = applyText(data),
          modifier = Modifier.padding(start = 10.dp),
          color = colorResource(R.color.color_000000),
          fontSize = applyPriceSizeSp.sp,
          fontWeight = FontWeight.Bold,
          lineHeight = (applyPriceSizeSp + 2).sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
    }
  }
}

/**
 * Car rows show the thumbnail first. Next come itemName and allPrice on one line with
 * bill.carSystem below them, all right-aligned, and the toggle sits at the end.
 */
@Composable
private fun SelectItemCarInfo(data: SelectItemData,selected: Boolean) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 5.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    SelectItemCarImage(imageUrl(data.bill))
    Column(
      modifier = Modifier
        .padding(start = 20.dp)
        .height(45.dp)
        .weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          text = data.itemName,
          modifier = Modifier.weight(1f),
          color = colorResource(R.color.color_8B8B8B),
          fontSize = getDisplayService().getFontSize(14f).sp,
          lineHeight = getDisplayService().getFontSize(16f).sp,
          textAlign = TextAlign.End,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        Text(
          text = data.allPrice + "元",
          modifier = Modifier.padding(start = 10.dp),
          color = colorResource(R.color.color_8B8B8B),
          fontSize = getDisplayService().getFontSize(14f).sp,
          lineHeight = getDisplayService().getFontSize(16f).sp,
          maxLines = 1,
        )
      }
      Text(
        text = data.bill.carSystem,
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 2.5.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(14f).sp,
        lineHeight = getDisplayService().getFontSize(16f).sp,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    SelectItemToggle(selected)
  }
}

/**
 * type is the label shown on the left; SelectItem passes it, and it need not equal data.type. The
 * 41.5 dp start padding equals the 34 dp portrait plus its 7.5 dp gap, so both row kinds line up
 * under the header text.
 */
@Composable
private fun SelectItemSimpleInfo(
  type: String,
  data: SelectItemData,
  selected: Boolean
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 5.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = type,
      modifier = Modifier.padding(start = 41.5.dp),
      color = colorResource(R.color.color_8B8B8B),
      fontSize = getDisplayService().getFontSize(14f).sp,
      lineHeight = getDisplayService().getFontSize(16f).sp,
      maxLines = 1,
    )
    Row(
      modifier = Modifier
        .padding(start = 10.dp)
        .height(25.dp)
        .weight(1f),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = data.itemName,
        modifier = Modifier.weight(1f),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(14f).sp,
        lineHeight = getDisplayService().getFontSize(16f).sp,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Text(
        text = data.allPrice + "元",
        modifier = Modifier.padding(start = 10.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(14f).sp,
        lineHeight = getDisplayService().getFontSize(16f).sp,
        maxLines = 1,
      )
    }
    SelectItemToggle(selected)
  }
}

/**
 * Shows a red image when selected and a grey one otherwise; the selection state comes only from
 * the caller.
 */
@Composable
private fun SelectItemToggle(selected: Boolean) {
  Image(
    painter = painterResource(
      if(selected) R.drawable.toggle_red
      else R.drawable.toggle_gray
    ),
    contentDescription = null,
    modifier = Modifier
      .padding(start = 10.dp)
      .size(17.5.dp)
  )
}

/**
 * A blank portrait skips loading and shows the bundled image. Otherwise the same image is used as
 * the placeholder while loading and as the fallback on error.
 */
@Composable
private fun SelectItemPortrait(portrait: String) {
  if (portrait.isBlank()) {
    Image(
      painter = painterResource(R.drawable.portrait),
      contentDescription = null,
      modifier = Modifier
        .size(34.dp)
        .clip(CircleShape),
      contentScale = ContentScale.Crop
    )
    return
  }
  AsyncImage(
    model = portrait,
    contentDescription = null,
    modifier = Modifier
      .size(34.dp)
      .clip(CircleShape),
    placeholder = painterResource(R.drawable.portrait),
    error = painterResource(R.drawable.portrait),
    contentScale = ContentScale.Crop
  )
}

/**
 * Works like SelectItemPortrait but uses the empty drawable in a 47 by 35 dp rounded box. The
 * start padding matches the simple row's label inset.
 */
@Composable
private fun SelectItemCarImage(imageUrl: String) {
  if (imageUrl.isBlank()) {
    Image(
      painter = painterResource(R.drawable.empty),
      contentDescription = null,
      modifier = Modifier
        .padding(start = 41.5.dp)
        .size(47.dp, 35.dp)
        .clip(RoundedCornerShape(3.dp)),
      contentScale = ContentScale.Crop
    )
    return
  }
  AsyncImage(
    model = imageUrl,
    contentDescription = null,
    modifier = Modifier
      .padding(start = 41.5.dp)
      .size(47.dp, 35.dp)
      .clip(RoundedCornerShape(3.dp)),
    placeholder = painterResource(R.drawable.empty),
    error = painterResource(R.drawable.empty),
    contentScale = ContentScale.Crop
  )
}

/**
 * For "车辆记账" the colour is color_279F45 whatever isSale is. For other types, isSale true selects
 * color_C40000 and false selects color_279F45.
 */
@Composable
private fun priceColor(data: SelectItemData) = colorResource(
  when {
    data.type == "车辆记账" -> R.color.color_279F45
    data.isSale -> R.color.color_C40000
    else -> R.color.color_279F45
  }
)

/**
 * times is zero-based: times 0 with isSale true gives "申请报销金额 (第1笔收款)", and times 2 with isSale
 * false gives "第3笔付款".
 */
private fun applyText(data: SelectItemData): String = when (data.type) {
  "车辆记账" -> "申请报销金额 (第${data.times + 1}笔${if (data.isSale) "收款" else "付款"})"
  else -> "申请报销金额"
}

/**
 * Only car rows add the "手续费 " prefix when isSale is true, so a price of 30 shows as "手续费 30元";
 * every other case is just the price followed by "元".
 */
private fun priceText(data: SelectItemData): String = when (data.type) {
  "车辆记账" -> "${if (data.isSale) "手续费 " else ""}${data.price}元"
  else -> "${data.price}元"
}

/**
 * Expects createTime as a date, a single space, then a time. A blank value gives an empty string,
 * a value with no space is returned unchanged, and any parts after the second are dropped.
 */
private fun dateText(data: SelectItemData): String {
  if (data.createTime.isBlank()) return ""
  val dateAndTime = data.createTime.split(" ")
  if (dateAndTime.size < 2) return data.createTime
  val week = dateWeek(dateAndTime[0])
  // An unparseable date yields a blank weekday, so the date and time are rejoined without it.
  if(week.isBlank()) {
    return "${dateAndTime[0]} ${dateAndTime[1]}"
  }
  return "${dateAndTime[0]} ${week} ${dateAndTime[1]}"
}

private fun dateWeek(date: String): String {
  // Indexed by Calendar.DAY_OF_WEEK minus one: Sunday is 1 and maps to index 0, and Saturday is 7
  // and maps to 6.
  val western = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
  // parse throws on text it cannot read; runCatching turns that into null, and the function
  // returns an empty string. Non-lenient mode rejects out-of-range fields such as month 13 instead
  // of rolling them into the next year.
  val parsedDate = runCatching {
    SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply {
      isLenient = false
    }.parse(date)
  }.getOrNull() ?: return ""
  // getOrElse guards the index, returning an empty string for anything outside 0 to 6.
  return western.getOrElse(Calendar.getInstance(Locale.CHINA).apply {
    time = parsedDate
  }.get(Calendar.DAY_OF_WEEK) - 1) { "" }
}

/**
 * Trims firstImg and returns an empty string when it is blank, which SelectItemCarImage treats as
 * no image. Otherwise it appends a fixed processing-style query to the address.
 */
private fun imageUrl(bill: ItemShenpiBill) =
  bill.firstImg.trim().takeIf { it.isNotBlank() }?.let { "$it?x-oss-process=style/suoluetu" }.orEmpty()

/**
 * An existing SelectItemData is returned as is. A Map, JSONObject or JSON text is read field by
 * field, while anything else, or text that fails to parse, yields the default instance. The
 * arguments are positional, so their order must follow SelectItemData's constructor. price and
 * allPrice fall back to "0" when absent; other text falls back to an empty string, numbers to 0
 * and flags to false.
 */
fun Any?.toSelectItemData(): SelectItemData {
  if (this is SelectItemData) return this
  val map = this.asMap() ?: return SelectItemData()
  return SelectItemData(
    map["proposer"].toItemShenpiPerson(),
    map["approver"].toItemShenpiPerson(),
    map["bill"].toItemShenpiBill(),
    map["type"].asText(),
    map["price"].asText("0"),
    map["allPrice"].asText("0"),
    map["times"].asInt(),
    map["isSale"].asBoolean(),
    map["isCharges"].asBoolean(),
    map["itemName"].asText(),
    map["status"].asText(),
    map["recheck"].asBoolean(),
    map["createTime"].asText(),
    map["handleTime"].asText(),
    map["deleted"].asBoolean(),
    map["deleteInfo"].toItemShenpiDeleteInfo(),
  )
}

/**
 * Nested records are converted the same way: an instance of the target type passes through, and
 * unreadable input becomes the default instance.
 */
private fun Any?.toItemShenpiPerson(): ItemShenpiPerson {
  if (this is ItemShenpiPerson) return this
  val map = this.asMap() ?: return ItemShenpiPerson()
  return ItemShenpiPerson(
    map["userId"].asLong(),
    map["name"].asText(),
    map["portrait"].asText(),
  )
}

private fun Any?.toItemShenpiBill(): ItemShenpiBill {
  if (this is ItemShenpiBill) return this
  val map = this.asMap() ?: return ItemShenpiBill()
  return ItemShenpiBill(map["firstImg"].asText(), map["carSystem"].asText())
}

private fun Any?.toItemShenpiDeleteInfo(): ItemShenpiDeleteInfo {
  if (this is ItemShenpiDeleteInfo) return this
  val map = this.asMap() ?: return ItemShenpiDeleteInfo()
  return ItemShenpiDeleteInfo(map["name"].asText(), map["date"].asText())
}

/**
 * The Map cast does not check key types, so a lookup by String key simply misses entries stored
 * under other key types. JSON text that fails to parse gives null, which the callers turn into
 * defaults.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
  is Map<*, *> -> this as Map<String, Any?>
  is JSONObject -> this.toMapValue()
  is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
  else -> null
}

/**
 * Copies a JSONObject into plain Kotlin values, recursing into nested objects and arrays.
 * JSONObject.NULL becomes null, so the as* helpers apply their defaults rather than reading it as
 * the text "null". linkedMapOf keeps the keys in the order the object yields them.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
  val result = linkedMapOf<String, Any?>()
  keys().forEach { key ->
    result[key] = when (val value = opt(key)) {
      JSONObject.NULL -> null
      is JSONObject -> value.toMapValue()
      is JSONArray -> value.toListValue()
      else -> value
    }
  }
  return result
}

/**
 * Applies the same conversion to arrays, element by element. opt reads each index in 0 until
 * length without throwing.
 */
private fun JSONArray.toListValue(): List<Any?> =
  (0 until length()).map { index ->
    when (val value = opt(index)) {
      JSONObject.NULL -> null
      is JSONObject -> value.toMapValue()
      is JSONArray -> value.toListValue()
      else -> value
    }
  }

/**
 * Numbers go through toString, so 3 gives "3" and 12.5 gives "12.5". Only null yields
 * defaultValue, so an empty string stays empty instead of becoming "0".
 */
private fun Any?.asText(defaultValue: String = ""): String = when (this) {
  is String -> this
  is Number -> toString()
  is Boolean -> if (this) "true" else "false"
  null -> defaultValue
  else -> toString()
}

/**
 * Numbers are truncated, so 1.9 gives 1. Strings must be plain integers, so "1.5" or " 12" fall
 * back to defaultValue, and so do Booleans.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
  is Number -> toLong()
  is String -> toLongOrNull() ?: defaultValue
  else -> defaultValue
}

/**
 * Follows the same rules as asLong but returns an Int, and true and false map to 1 and 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
  is Number -> toInt()
  is String -> toIntOrNull() ?: defaultValue
  is Boolean -> if (this) 1 else 0
  else -> defaultValue
}

/**
 * A number counts as true when its integer part is nonzero, so 0.5 reads as false after toInt.
 * Strings are trimmed and lower-cased, so " TRUE " is true; anything other than true, false, 1 or
 * 0 gives defaultValue.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
  is Boolean -> this
  is Number -> toInt() != 0
  is String -> when (trim().lowercase(Locale.ROOT)) {
    "true", "1" -> true
    "false", "0" -> false
    else -> defaultValue
  }
  else -> defaultValue
}
