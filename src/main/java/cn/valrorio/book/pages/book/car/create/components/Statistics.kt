/*
 * Renders a bottom statistics bar for a bill: cost, income and main-profit cards, plus an
 * own-profit card when profit display is on. Each card reports its statistics type through
 * onStatistics when tapped. Statistics reads role and lock flags from BillService and builds a
 * list of StatisticsItem. It splits the width evenly and gets one text scale from
 * rememberStatisticsTextScale, which shrinks fonts in 0.02 steps until every title and value fits
 * on one line. StatisticsCard then draws each header and either the value or a lock icon. Amount
 * text goes through formatMoneyDisplay, which passes "--" and non-numeric text through unchanged
 * and formats numbers and zero-like text to two decimals.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.FormatUtil
import org.json.JSONObject
import kotlin.math.abs

/**
 * showSaleMoney is always set to true by resolveStatisticsState, so only lockCost decides the cost
 * card when showDijia is on.
 */
private data class StatisticsState(
  val showDijia: Boolean,
  val showSaleMoney: Boolean,
  val lockCost: Boolean,
  val lockSale: Boolean,
  val realIncome: Boolean,
  val bookRole: String,
)

/**
 * name is the text shown on the card; value is only used for its sign, which picks the card
 * colour.
 */
private data class StatisticsProfitItem(
  val title: String,
  val name: String,
  val value: Double,
)

/**
 * When locked is true the card shows a lock icon in place of value, and fits() counts the value
 * width as zero; a null headerTextColorRes means white header text.
 */
private data class StatisticsItem(
  val title: String,
  val value: String,
  val valueColorRes: Int,
  val headerColorRes: Int,
  val headerTextColorRes: Int? = null,
  val locked: Boolean = false,
  // 点击卡片时回调出去的统计类型
  val statisticsType: Int = 0,
)

/**
 * 底部统计栏，点击卡片时回调对应的统计类型。
 */
@Composable

fun Statistics(billService: BillService = BillService.instance,modifier: Modifier = Modifier,bill: BillDetail = billService.bill,onStatistics: (Int) -> Unit = {}) {
  // State and the real-income check come from billService.bill, while the card amounts come from
  // the bill parameter, so the two only agree when bill is left at its default.
  val state = resolveStatisticsState(billService)
  val showProfit = bill.profitSetting.showProfit
  val showCost = getShowCost(state)


  // 员工角色显示业绩与提成，其余角色显示利润
  val isStaffRole = state.bookRole.isStatisticsStaffRole()
  val mainProfitLabel = if (isStaffRole) "总业绩" else "总利润"
  val mainProfitValue = if (isStaffRole) bill.yeji else bill.yingli
  // A blank MoneyInfo name becomes "0", so this card only locks if the name is literally "--".
  val item = resolveStatisticsProfitItem(mainProfitLabel, mainProfitValue)
  val mineProfitLabel = if (isStaffRole) "我的提成" else "我的利润"
  val mineProfitValue = if (isStaffRole) bill.ticheng else bill.lirun
  val mineProfitItem = resolveStatisticsProfitItem(mineProfitLabel, mineProfitValue)


  // 构建统计卡片列表。
  val list = buildList {
    // The cost card is locked whenever getShowCost is false, and its header then turns grey with
    // grey text.
    add(StatisticsItem(
      title = if (state.showDijia) "账本内部底价" else "总成本",
      value = costAmountText(bill, state),
      valueColorRes = R.color.color_279F45,
      headerColorRes = if (showCost) R.color.color_279F45 else R.color.color_F0F0F0,
      headerTextColorRes = if (showCost) null else R.color.color_8B8B8B,
      locked = !showCost,
      statisticsType = 2,
    ))
    // Uses the income name text when it is not blank, otherwise the numeric value's toString();
    // both this card and the next report type 3.
    add(StatisticsItem(
      title = "总收入" + if (state.realIncome) "(实收)" else "",
      value = formatMoneyDisplay(bill.allSale.name.ifBlank { bill.allSale.value.toString() }),
      headerColorRes = if (!state.lockSale) R.color.color_C40000 else R.color.color_F0F0F0,
      valueColorRes = R.color.color_C40000,
      headerTextColorRes = if (!state.lockSale) null else R.color.color_8B8B8B,
      locked = state.lockSale,
      statisticsType = 3,
    ))
    // The title gets the 扣除合车 prefix only when getHecheLabel finds a non-zero allProfit. A value
    // >= 0 uses the A98B27 resource and a negative value uses 279F45, so zero counts as
    // non-negative.
    add(StatisticsItem(
      title = getHecheLabel(bill) + item.title,
      value = formatMoneyDisplay(item.name),
      headerColorRes = if (item.name != "--") {
        if (item.value >= 0) R.color.color_A98B27 else R.color.color_279F45
      } else R.color.color_F0F0F0,
      valueColorRes = if (item.value >= 0) R.color.color_A98B27 else R.color.color_279F45,
      headerTextColorRes = if (item.name != "--") null else R.color.color_8B8B8B,
      locked = item.name == "--",
      statisticsType = 3,
    ))
    // The own-profit card is never locked and keeps the default white header text.
    if (showProfit) {
      add(StatisticsItem(
        title = mineProfitItem.title,
        value = formatMoneyDisplay(mineProfitItem.name),
        headerColorRes = if (mineProfitItem.value >= 0) R.color.color_A98B27 else R.color.color_279F45,
        valueColorRes = if (mineProfitItem.value >= 0) R.color.color_A98B27 else R.color.color_279F45,
        statisticsType = 4,
      ))
    }
  }
  // With four cards the value font starts at 15 instead of 17, leaving room for the extra card.
  val mainValueFontSize = if (showProfit) 15f else 17f

  BoxWithConstraints(modifier.fillMaxWidth().height(48.dp).background(colorResource(R.color.color_FFFFFF)).padding(start = 5.dp, end = 5.dp)) {
    val cardSpacing = 5.dp
    // For example, 350dp of inner width and 4 cards give (350 - 3 × 5) / 4 = 83.75dp.
    // coerceAtLeast(1) guards against division by zero, and the Row's weight(1f) gives each card
    // roughly this width at layout.
    val cardWidth =
      (maxWidth - cardSpacing * (list.size.coerceAtLeast(1) - 1)) / list.size.coerceAtLeast(1)
    // One scale is shared by all cards so their fonts shrink together, even if only one card
    // overflows.
    val textScale = rememberStatisticsTextScale(
      items = list,
      valueBaseFontSize = mainValueFontSize,
      cardWidth = cardWidth,
    )
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(cardSpacing),
      verticalAlignment = Alignment.Top,
    ) {
      list.forEach { item ->
        val cardTap = remember(onStatistics, item) {
          {
            onStatistics(item.statisticsType)
          }
        }
        StatisticsCard(
          item = item,
          valueFontSize = mainValueFontSize,
          textScale = textScale,
          modifier = Modifier.weight(1f),
          onClick = cardTap,
        )
      }
    }
  }
}

@Composable
private fun StatisticsCard(item: StatisticsItem,valueFontSize: Float,textScale: Float,modifier: Modifier = Modifier,onClick: () -> Unit) {
  // Both sizes come from displayService.getFontSize, are multiplied by the shared scale, and are
  // passed as sp, matching the sizes measured in fits().
  val titleFontPx = displayService.getFontSize(11f) * textScale
  val valueFontPx = displayService.getFontSize(valueFontSize) * textScale

  Column(
    modifier = modifier.height(44.dp).clickable(onClick = onClick),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The 18dp header plus the 26dp body fill the card's 44dp height exactly.
    Box(modifier = Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)).background(colorResource(item.headerColorRes)), contentAlignment = Alignment.Center) {
      Text(
        text = item.title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
        color = item.headerTextColorRes?.let { colorResource(it) } ?: Color.White,
        fontSize = titleFontPx.sp,
        textAlign = TextAlign.Center,
        lineHeight = (titleFontPx * 1.1f).sp,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        style = statisticsCompactTextStyle
      )
    }
    Box(modifier = Modifier.fillMaxWidth().height(26.dp).clip(RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp)).background(colorResource(R.color.color_FFFFFF)).border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp)), contentAlignment = Alignment.Center) {
      if (item.locked) {
        Image(painter = painterResource(R.drawable.lock), contentDescription = null, modifier = Modifier.size(18.dp))
      } else {
        Text(
          text = item.value,
          modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
          color = colorResource(item.valueColorRes),
          fontSize = valueFontPx.sp,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
          lineHeight = (valueFontPx * 1.1f).sp,
          overflow = TextOverflow.Clip,
          softWrap = false,
          maxLines = 1,
          style = statisticsCompactTextStyle
        )
      }
    }
  }
}

@Composable
private fun rememberStatisticsTextScale(items: List<StatisticsItem>,valueBaseFontSize: Float,cardWidth: Dp): Float {
  // 逐步缩小字号，直到所有卡片的标题和金额都能单行放下。
  val titleBaseFontPx = displayService.getFontSize(11f)
  val valueBaseFontPx = displayService.getFontSize(valueBaseFontSize)
  // The smallest allowed scale brings the value font down to the getFontSize(6f) floor. If
  // getFontSize were linear, a base of 15 would give 6 / 15 = 0.4. The result is clamped to
  // 0.1..1.
  val minScale = (displayService.getFontSize(6f) / valueBaseFontPx).coerceIn(0.1f, 1f)
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current
  // The 4dp subtracted matches the 2dp horizontal padding on each side of the card text; the width
  // is kept at least 1px.
  val maxWidth = with(density) { (cardWidth - 4.dp).toPx().coerceAtLeast(1f) }

  // Not remembered, so every composition re-measures every item at each step. From 1.0 the loop
  // tries 0.98, 0.96 and so on, and stops at the first scale where everything fits.
  var scale = 1f
  while (scale > minScale) {
    if (fits(items, titleBaseFontPx, maxWidth, valueBaseFontPx, textMeasurer, scale)) break
    scale -= 0.02f
  }
  // Float subtraction can step just below minScale when nothing fits, so the result is clamped
  // back up to the floor.
  return scale.coerceAtLeast(minScale)
}

/**
 * Returns false at the first item whose title or value is wider than maxWidth; later items are not
 * measured.
 */
private fun fits(items: List<StatisticsItem>,titleFontSize: Float,maxWidth: Float,valueFontSize: Float,text: TextMeasurer,scale: Float): Boolean {
  items.forEach { item ->
    val titleWidth = measureTextWidth(text, item.title, titleFontSize * scale, false)
    val valueWidth = if (item.locked) 0f else measureTextWidth(text, item.value, valueFontSize * scale, true)
    if (titleWidth > maxWidth || valueWidth > maxWidth) {
      return false
    }
  }
  return true
}

private fun measureTextWidth(textMeasurer: TextMeasurer, text: String,fontSize: Float,bold: Boolean): Float {
  // Empty text counts as zero width without calling the measurer.
  if (text.isEmpty()) return 0f
  // Mirrors the card's style (bold for values, no font padding) so the measured width matches what
  // StatisticsCard draws.
  val style = TextStyle(fontSize = fontSize.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, platformStyle = PlatformTextStyle(includeFontPadding = false))
  return textMeasurer.measure(text = text, style = style, softWrap = false, maxLines = 1).size.width.toFloat()
}

// 汇总统计栏需要的角色与锁定状态。
private fun resolveStatisticsState(service: BillService): StatisticsState {
  val bill = service.bill
  val role = service.currentBookRole()
  val showDijia = service.showInternalFloorPrice()
  // statisticsLockState returns a pair, destructured here as cost lock first, sale lock second.
  val (lockCost, lockSale) = service.statisticsLockState()
  return StatisticsState(
    showDijia = showDijia,
    showSaleMoney = true,
    lockCost = lockCost,
    lockSale = lockSale,
    realIncome = hasRealIncomeServiceCharge(bill),
    bookRole = role,
  )
}

// 判断是否显示成本金额。
private fun getShowCost(state: StatisticsState): Boolean {
  // A cost lock always wins. Because showSaleMoney is always true, the showDijia branch also
  // returns true.
  if (state.lockCost) return false
  if (state.showDijia) return state.showSaleMoney
  return true
}

// 成本卡片的金额文本，显示底价时取账本内部底价。
private fun costAmountText(bill: BillDetail, state: StatisticsState): String {
  // Same name-first, value-fallback rule as the income card, but it reads dijia when the internal
  // floor price is shown.
  return if (state.showDijia) {
    formatMoneyDisplay(bill.dijia.name.ifBlank { bill.dijia.value.toString() })
  } else {
    formatMoneyDisplay(bill.allCost.name.ifBlank { bill.allCost.value.toString() })
  }
}

// 空白或 "0" 时使用默认值。
private fun String.statisticLabel(defaultValue: String): String {
  val text = trim()
  // For example, " 0 " returns the default and "0.00" is returned unchanged, since only the exact
  // text "0" matches after trimming.
  return if (text.isBlank() || text == "0") defaultValue else text
}

// 管理员与合伙人之外的角色按员工统计。
private fun String.isStatisticsStaffRole(): Boolean {
  // Any other string, including an empty role, counts as staff.
  return this != "管理员" && this != "合伙人"
}

// 把数字、字符串或布尔值转换为 Double，无法转换时返回默认值。
private fun Any?.asStatisticsDouble(defaultValue: Double = 0.0): Double {
  // Unparseable strings and other types such as null return defaultValue; for example, "abc" gives
  // 0.0.
  return when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
  }
}
private fun toAmountNumber(value: Any?): Double {
  if (value == null) return 0.0
  // The abs(x) <= MAX_VALUE check rejects NaN and both infinities, since comparisons with NaN are
  // false.
  if (value is Number) {
    val parsed = value.toDouble()
    return if (abs(parsed) <= Double.MAX_VALUE) parsed else 0.0
  }
  val raw = value.toString().trim()
  raw.toDoubleOrNull()?.let { parsed ->
    return if (abs(parsed) <= Double.MAX_VALUE) parsed else 0.0
  }
  // The second attempt strips commas, so "1,234.5" becomes 1234.5; blank text and "--" give 0.0.
  val normalized = raw.replace(",", "").trim()
  if (normalized.isBlank() || normalized == "--") return 0.0
  return normalized.toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE } ?: 0.0
}

// 非零金额或零值文本按两位小数格式化，其余文本原样显示。
private fun formatMoneyDisplay(value: Any?): String {
  // A null value becomes an empty string, which later formats as zero.
  val raw = value?.toString()?.trim().orEmpty()
  if (raw == "--") return raw

  val numberValue = toAmountNumber(value)
  val trimmed = raw.replace(",", "")
  val isZeroLikeText = statisticsZeroLikeRegex.matches(trimmed)

  // Non-numeric text such as "abc" parses to 0.0 but is not zero-like, so it is shown as-is.
  // "0.00" is zero-like, and "1,200" parses to 1200.0; both go to formatStatAmount.
  if (numberValue == 0.0 && raw.isNotEmpty() && raw != "--" && !isZeroLikeText) {
    return raw
  }
  return FormatUtil.formatStatAmount(numberValue, 2)
}

private fun resolveStatisticsProfitItem(title: String, money: MoneyInfo): StatisticsProfitItem {
  return StatisticsProfitItem(title, money.name.ifBlank { "0" }, money.value)
}

// 任一收入明细同时有服务费和金额时，收入按实收显示。
private fun hasRealIncomeServiceCharge(bill: BillDetail): Boolean {
  // True as soon as any item in any sale group has both a non-zero service charge and a non-zero
  // amount.
  return bill.saleList.any { group ->
    group.items.any { item ->
      val serviceCharge = item.serviceCharge.value.asStatisticsDouble(item.serviceCharge.name.asStatisticsDouble())
      val money = item.money.value.asStatisticsDouble(item.money.name.asStatisticsDouble())
      serviceCharge != 0.0 && money != 0.0
    }
  }
}

private fun getHecheLabel(bill: BillDetail): String {
  // With hecheStatus off there is no prefix, whatever the list holds.
  if (!bill.hecheStatus) return ""
  return if (bill.hecheList.any { hecheAllProfitValue(it) != 0.0 }) {
    "扣除合车"
  } else {
    ""
  }
}

private fun hecheAllProfitValue(source: Any?): Double {
  // Reads allProfit.value from each entry. Entries that are neither a Map nor a JSONObject, or
  // that lack allProfit, count as 0.0.
  val root = source.asStatisticsMap() ?: return 0.0
  val allProfit = root["allProfit"].asStatisticsMap()
  return allProfit?.get("value").asStatisticsDouble()
}

// 把 Map 或 JSONObject 统一转换为以字符串为键的 Map。
private fun Any?.asStatisticsMap(): Map<String, Any?>? {
  return when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> {
      val map = LinkedHashMap<String, Any?>()
      // Values are kept as opt returns them, so a nested JSONObject stays a JSONObject and is
      // converted when asStatisticsMap is called on it.
      keys().forEach { key -> map[key] = opt(key) }
      map
    }
    else -> null
  }
}

/**
 * Matches forms such as "0", "-0", "00" and "0.000", but not "0.", ".0" or "+0". It is applied
 * after commas are removed.
 */
private val statisticsZeroLikeRegex = Regex("^-?0+(\\.0+)?$")
/**
 * Turns off font padding so the text fits the 18dp header and the 26dp value box.
 */
private val statisticsCompactTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
private const val STATISTICS_HEADER_FONT_SIZE = 11f
private const val STATISTICS_MIN_VALUE_FONT_SIZE = 6f
