/*
 * Shows a comparison of two vehicle detection reports that arrive in navigation params. The
 * `compareList` param is parsed from maps, `JSONObject`s or JSON strings into report models.
 * `computeCompare` then runs the first two reports through an overall-result check, a
 * car-information check and per-section item checks, all feeding one accumulator whose state
 * splits rows into differing and consistent lists. The page lists differing rows, then a tip, then
 * consistent rows. Tapping a non-title row saves the scroll offset in a module-level cache keyed
 * by the report set and opens the details route with a map payload; going back drops that cache
 * entry.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route passed to `onNavigate` when a result row is tapped; the details page receives the row
 * under the "item" key as the map built by `CompareResultItem.toPayload`.
 */
private const val ROUTE_COMPARE_DETAILS = "pages/book/car/detection/compare/details/details"
// Scroll positions per compared report set, restored when the page is shown again.
private val comparePageScrollCache = mutableMapOf<String, Int>()

// The selector clears the saved scroll positions before a new comparison is opened.
internal fun prepareCompareCache() = comparePageScrollCache.clear()

/**
 * Entry point that forwards everything to `BookCarDetectionCompareCompareComparePage` with the
 * default modifier.
 */
@Composable
fun Compare(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookCarDetectionCompareCompareComparePage(
    params = params,
    onBack = onBack,
    onNavigate = onNavigate
  )
}

/**
 * Second entry point with the same signature and behaviour as `Compare`.
 */
@Composable
fun ComparePage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookCarDetectionCompareCompareComparePage(
    params = params,
    onBack = onBack,
    onNavigate = onNavigate
  )
}

/**
 * The only wrapper that also forwards a caller-supplied modifier to the page.
 */
@Composable
fun CashbookCarDetectionComparePageBuilder(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookCarDetectionCompareCompareComparePage(
    params = params,
    modifier = modifier,
    onBack = onBack,
    onNavigate = onNavigate
  )
}

/**
 * Page body: parses params, computes the comparison once per report list, restores or saves
 * scroll, and leaves with a toast when the input is missing or unusable.
 */
@Composable
fun BookCarDetectionCompareCompareComparePage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // The effects and click handlers below run after later recompositions, so they read the newest
  // callbacks through these states rather than the lambdas captured on first composition.
  val latestOnBack by rememberUpdatedState(onBack)
  val latestOnNavigate by rememberUpdatedState(onNavigate)

  // Parsing is redone only when the params map changes; an absent or unparseable value yields an
  // empty list.
  val compareList = remember(params) {
    toCompareReportList(params["compareList"])
  }
  // The comparison is keyed on the parsed list, so scrolling or other recompositions do not
  // rebuild the result rows.
  val resultState = remember(compareList) {
    computeCompare(compareList)
  }
  // Kept apart from the parsed list so a missing key and a present-but-invalid value can show
  // different toasts.
  val hasCompareParam = remember(params) {
    params.containsKey("compareList")
  }
  val scrollState = rememberScrollState()
  // An empty report list gives an empty key, and the cache helpers below then neither store nor
  // remove anything.
  val routeKey = remember(compareList) {
    toComparePageKey(compareList)
  }

  LaunchedEffect(Unit) {
    runCatching {
      withContext(Dispatchers.IO) {
      }
    }
  }

  // Restores the offset saved before navigating to details; a missing entry or zero leaves the
  // page at the top. Because the effect is keyed on `routeKey`, a different report set restores
  // its own offset.
  LaunchedEffect(routeKey) {
    val cached = comparePageScrollCache[routeKey] ?: 0
    if (cached > 0) {
      scrollState.scrollTo(cached)
    }
  }

  // Called just before navigation, so coming back to the same report set can restore this offset
  // through the effect above.
  fun cacheScroll() {
    if (routeKey.isNotBlank()) {
      comparePageScrollCache[routeKey] = scrollState.value
    }
  }

  // Removes this report set's saved offset before leaving, so a later visit to the same set starts
  // at the top.
  fun backAndClearCache() {
    if (routeKey.isNotBlank()) {
      comparePageScrollCache.remove(routeKey)
    }
    latestOnBack()
  }

  // A missing `compareList` key shows the "parameter missing" toast; a key whose value parses to
  // no reports shows the "parameter invalid" toast. Either way the page leaves through
  // `backAndClearCache`.
  LaunchedEffect(hasCompareParam, compareList.size) {
    if (!hasCompareParam) {
      Uni.showFailToast("页面参数缺失")
      backAndClearCache()
    } else if (compareList.isEmpty()) {
      Uni.showFailToast("页面参数无效")
      backAndClearCache()
    }
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_FFFFFF))
  ) {
    NavBar(title = "对比检测报告", onBackClick = { backAndClearCache() })

    Column(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(colorResource(R.color.color_F0F0F0))
        .verticalScroll(scrollState)
    ) {
      // Differing rows come first; title rows (status "t") ignore taps because only rows with a
      // real status have details to open.
      resultState.differentItems.forEach { item ->
        CompareResultRow(item) { current ->
          if (current.status != "t") {
            cacheScroll()
            latestOnNavigate(ROUTE_COMPARE_DETAILS, mapOf("item" to current.toPayload()))
          }
        }
      }

      // With no differing rows the success image and the all-consistent message take their place;
      // otherwise a tip heads the consistent rows that follow.
      if (resultState.differentItems.isEmpty()) {
        CompareEmptyTip()
      } else {
        CompareConsistentTip()
      }

      // Consistent rows use the same tap rule as the differing rows above.
      resultState.consistentItems.forEach { item ->
        CompareResultRow(item) { current ->
          if (current.status != "t") {
            cacheScroll()
            latestOnNavigate(ROUTE_COMPARE_DETAILS, mapOf("item" to current.toPayload()))
          }
        }
      }

      Spacer(
        modifier = Modifier
          .fillMaxWidth()
          .height(50.dp)
          .background(colorResource(R.color.color_F0F0F0))
      )
    }
  }
}

/**
 * Draws one row. A status of "t" marks a section heading: 40dp, bold, one line, no divider, no
 * status text. Other rows are 56dp, allow two lines of name, and show a coloured status and an
 * icon.
 */
@Composable
private fun CompareResultRow(
  item: CompareResultItem,
  onTap: (CompareResultItem) -> Unit
) {
  // "t" is the same marker `createTitleItem` writes, which is how heading rows are told apart from
  // compared items.
  val isTitle = item.status == "t"
  val rowHeightDp = if (isTitle) 40.dp else 56.dp

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(
        colorResource(
          if (isTitle) R.color.color_F0F0F0 else R.color.color_FFFFFF
        )
      )
      .clickable { onTap(item) }
  ) {
    // The divider sits only above item rows, so a heading joins the item below it without a line
    // between them.
    if (!isTitle) {
      HorizontalDivider(
        thickness = 0.5f.dp,
        color = colorResource(R.color.color_DCDCDC)
      )
    }

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(rowHeightDp)
        .padding(horizontal = 15.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = item.name,
        modifier = Modifier.weight(1f).widthIn(min = 0.dp),
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(14f).sp,
        fontWeight = if (isTitle) FontWeight.Bold else FontWeight.Normal,
        lineHeight = displayService.getFontSize(18f).sp,
        maxLines = if (isTitle) 1 else 2,
        overflow = TextOverflow.Ellipsis
      )

      // The status text colour comes from the item's `statusColor` resource, so consistent,
      // differing and one-sided rows are told apart by colour as well as by text.
      if (!isTitle) {
        Text(
          text = item.status,
          color = colorResource(item.statusColor.colorRes),
          fontSize = displayService.getFontSize(14f).sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          modifier = Modifier.padding(start = 12.dp, end = 10.dp)
        )
        Icon(symbol = "\uEAC3", iconSize = 13f, iconColor = colorResource(R.color.color_A9A9A9))
      }
    }
  }
}

/**
 * Shown when the comparison finds no differing rows.
 */
@Composable
private fun CompareEmptyTip() {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_F0F0F0)),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Image(
      painter = painterResource(R.drawable.success),
      contentDescription = null,
      modifier = Modifier
        .padding(top = 40.dp, bottom = 15.dp)
        .size(80.dp)
    )
    Text(
      text = "2份报告检测结果全部一致",
      color = colorResource(R.color.color_279F45),
      fontSize = displayService.getFontSize(15f).sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(bottom = 25.dp)
    )
  }
}

/**
 * Heading between the differing rows and the consistent rows.
 */
@Composable
private fun CompareConsistentTip() {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_F0F0F0))
      .padding(top = 30.dp, bottom = 30.dp),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = "以下项目的检测结果一致",
      color = colorResource(R.color.color_279F45),
      fontSize = displayService.getFontSize(15f).sp,
      fontWeight = FontWeight.Bold,
      lineHeight = displayService.getFontSize(15f).sp
    )
  }
}

/**
 * Order matters for display: the overall-result row is added first, then car info, then the
 * detection sections, and rows keep that order within each list.
 */
private fun computeCompare(compareList: List<CompareReport>): CompareResultState {
  val accumulator = CompareAccumulator()
  // With fewer than two reports no comparison runs and the state holds no rows; reports beyond the
  // second are never read.
  if (compareList.size < 2) return accumulator.toState()

  compareResult(compareList, accumulator)
  compareCarInfo(compareList, accumulator)
  compareItems(compareList, accumulator)

  return accumulator.toState()
}

/**
 * Compares the overall verdict of both reports and files one row as consistent or differing.
 */
private fun compareResult(compareList: List<CompareReport>, accumulator: CompareAccumulator) {
  val left = reportAt(compareList, 0)
  val right = reportAt(compareList, 1)
  // Each flag is true when the first skeleton, water or fire section has status "严重" or "轻微". For
  // example, [true, false, false] on both sides gives a green consistent row, while [true, false,
  // false] against [false, false, false] gives a red differing row.
  val leftFlags = listOf(
    sectionStatusFlag(left, "skeleton"),
    sectionStatusFlag(left, "water"),
    sectionStatusFlag(left, "fire")
  )
  val rightFlags = listOf(
    sectionStatusFlag(right, "skeleton"),
    sectionStatusFlag(right, "water"),
    sectionStatusFlag(right, "fire")
  )
  // Each side's entry carries its inspector and date plus its three flags, so the details page can
  // show both verdicts.
  val leftInfo = personInfoAt(compareList, 0).copy(name = "检测结果判断", result = leftFlags)
  val rightInfo = personInfoAt(compareList, 1).copy(name = "检测结果判断", result = rightFlags)

  val item = CompareResultItem(
    type = "事故判定",
    name = "检测结果判定",
    status = if (leftFlags == rightFlags) "一致" else "不一致",
    statusColor = if (leftFlags == rightFlags) CompareStatusColor.Green else CompareStatusColor.Red,
    items = listOf(leftInfo, rightInfo)
  )

  // This row bypasses `setResult`, so it never gets the one-side-missing status and adds no
  // section title.
  if (leftFlags == rightFlags) {
    accumulator.consistentItems += item
  } else {
    accumulator.differentItems += item
  }
}

/**
 * Compares fifteen bill fields one by one through `setResult` under the car-information group,
 * with no section title.
 */
private fun compareCarInfo(compareList: List<CompareReport>, accumulator: CompareAccumulator) {
  val a = reportAt(compareList, 0).bill
  val b = reportAt(compareList, 1).bill
  val group = "车辆信息"

  setResult(accumulator, "车架号", a.vin, b.vin, listOf(
    carInfoEntry(compareList, 0, "车架号", a.vin),
    carInfoEntry(compareList, 1, "车架号", b.vin)
  ), group)

  // Brand and model are matched on `chexingId`, but the entries show the readable name from
  // `carName`. Two reports with equal ids but different brand text are therefore still consistent.
  setResult(
    accumulator,
    "品牌车型",
    a.carInfo.chexingId,
    b.carInfo.chexingId,
    listOf(
      carInfoEntry(compareList, 0, "品牌车型", carName(a)),
      carInfoEntry(compareList, 1, "品牌车型", carName(b))
    ),
    group
  )

  setResult(accumulator, "出厂日期", a.departureDate, b.departureDate, listOf(
    carInfoEntry(compareList, 0, "出厂日期", a.departureDate),
    carInfoEntry(compareList, 1, "出厂日期", b.departureDate)
  ), group)

  setResult(accumulator, "首次上牌", a.firstLicenceDate, b.firstLicenceDate, listOf(
    carInfoEntry(compareList, 0, "首次上牌", a.firstLicenceDate),
    carInfoEntry(compareList, 1, "首次上牌", b.firstLicenceDate)
  ), group)

  setResult(accumulator, "车所在地", a.carLocation, b.carLocation, listOf(
    carInfoEntry(compareList, 0, "车所在地", a.carLocation),
    carInfoEntry(compareList, 1, "车所在地", b.carLocation)
  ), group)

  setResult(accumulator, "车牌属地", a.licenseAttribution, b.licenseAttribution, listOf(
    carInfoEntry(compareList, 0, "车牌属地", a.licenseAttribution),
    carInfoEntry(compareList, 1, "车牌属地", b.licenseAttribution)
  ), group)

  setResult(accumulator, "表显里程", a.vehicleMileage, b.vehicleMileage, listOf(
    carInfoEntry(compareList, 0, "表显里程", a.vehicleMileage),
    carInfoEntry(compareList, 1, "表显里程", b.vehicleMileage)
  ), group)

  setResult(accumulator, "排量变速", a.carGearbox, b.carGearbox, listOf(
    carInfoEntry(compareList, 0, "排量变速", a.carGearbox),
    carInfoEntry(compareList, 1, "排量变速", b.carGearbox)
  ), group)

  setResult(accumulator, "排放标准", a.environmentalStandard, b.environmentalStandard, listOf(
    carInfoEntry(compareList, 0, "排放标准", a.environmentalStandard),
    carInfoEntry(compareList, 1, "排放标准", b.environmentalStandard)
  ), group)

  setResult(accumulator, "年检到期", a.annualInspection, b.annualInspection, listOf(
    carInfoEntry(compareList, 0, "年检到期", a.annualInspection),
    carInfoEntry(compareList, 1, "年检到期", b.annualInspection)
  ), group)

  setResult(accumulator, "交强险", a.compulsoryInsurance, b.compulsoryInsurance, listOf(
    carInfoEntry(compareList, 0, "交强险", a.compulsoryInsurance),
    carInfoEntry(compareList, 1, "交强险", b.compulsoryInsurance)
  ), group)

  setResult(accumulator, "商业险", a.commercialInsurance, b.commercialInsurance, listOf(
    carInfoEntry(compareList, 0, "商业险", a.commercialInsurance),
    carInfoEntry(compareList, 1, "商业险", b.commercialInsurance)
  ), group)

  setResult(accumulator, "车辆性质", a.useProperty, b.useProperty, listOf(
    carInfoEntry(compareList, 0, "车辆性质", a.useProperty),
    carInfoEntry(compareList, 1, "车辆性质", b.useProperty)
  ), group)

  setResult(accumulator, "外观内饰", a.carColor, b.carColor, listOf(
    carInfoEntry(compareList, 0, "外观内饰", a.carColor),
    carInfoEntry(compareList, 1, "外观内饰", b.carColor)
  ), group)

  setResult(accumulator, "钥匙数量", a.keysCount, b.keysCount, listOf(
    carInfoEntry(compareList, 0, "钥匙数量", a.keysCount),
    carInfoEntry(compareList, 1, "钥匙数量", b.keysCount)
  ), group)
}

/**
 * Compares the detection sections item by item. The accident, water and fire sections are always
 * compared; the remaining five only when at least one report is a full-vehicle detection.
 */
private fun compareItems(compareList: List<CompareReport>, accumulator: CompareAccumulator) {
  // Works on copies so that replacing section lists below never touches the parsed reports still
  // held by the page.
  var left = deepCopy(reportAt(compareList, 0))
  var right = deepCopy(reportAt(compareList, 1))

  compareSection(accumulator, firstItems(left.skeleton), firstItems(right.skeleton), "事故项检测", "一、事故项检测", compareList)
  compareSection(accumulator, firstItems(left.water), firstItems(right.water), "泡水车排查", "二、泡水车排查", compareList)
  compareSection(accumulator, firstItems(left.fire), firstItems(right.fire), "火烧车排查", "三、火烧车排查", compareList)

  val leftType = left.type
  val rightType = right.type
  // Neither side is a full-vehicle detection, so the five later sections are skipped entirely.
  if (leftType != "全车检测" && rightType != "全车检测") {
    return
  }

  // When only one side is a full-vehicle detection, the other side's first-section item statuses
  // are blanked. Any item matched by name then falls into the yellow one-side-missing case in
  // `setResult`, not a red mismatch.
  if (leftType == "全车检测" && rightType != "全车检测") {
    right = right.copy(
      facade = withClearedFirstItemStatus(right.facade),
      interior = withClearedFirstItemStatus(right.interior),
      iptpart = withClearedFirstItemStatus(right.iptpart),
      electrical = withClearedFirstItemStatus(right.electrical),
      roadtest = withClearedFirstItemStatus(right.roadtest)
    )
  }

  if (leftType != "全车检测" && rightType == "全车检测") {
    left = left.copy(
      facade = withClearedFirstItemStatus(left.facade),
      interior = withClearedFirstItemStatus(left.interior),
      iptpart = withClearedFirstItemStatus(left.iptpart),
      electrical = withClearedFirstItemStatus(left.electrical),
      roadtest = withClearedFirstItemStatus(left.roadtest)
    )
  }

  // Sections four to eight are compared on the possibly blanked copies.
  compareSection(accumulator, firstItems(left.iptpart), firstItems(right.iptpart), "重要部件", "四、重要部件", compareList)
  compareSection(accumulator, firstItems(left.facade), firstItems(right.facade), "外观覆盖件", "五、外观覆盖件", compareList)
  compareSection(accumulator, firstItems(left.interior), firstItems(right.interior), "内饰检测", "六、内饰检测", compareList)
  compareSection(accumulator, firstItems(left.electrical), firstItems(right.electrical), "电气设备", "七、电气设备", compareList)
  compareSection(accumulator, firstItems(left.roadtest), firstItems(right.roadtest), "启动路试", "八、启动路试", compareList)
}

/**
 * Pairs items with equal names across the two lists and records each pair through `setResult`
 * under the given group and section title.
 */
private fun compareSection(
  accumulator: CompareAccumulator,
  leftItems: List<CompareDetectItem>,
  rightItems: List<CompareDetectItem>,
  type: String,
  title: String,
  compareList: List<CompareReport>
) {
  // A nested scan, so an item present on only one side produces no row. A name repeated on a side
  // yields one row per matching pair; for example, two "A" items on the left and one on the right
  // give two rows.
  leftItems.forEach { left ->
    rightItems.forEach { right ->
      if (left.name == right.name) {
        setResult(
          accumulator,
          left.name,
          left.status,
          right.status,
          listOf(
            detectItemEntry(compareList, left, 0),
            detectItemEntry(compareList, right, 1)
          ),
          type,
          title
        )
      }
    }
  }
}

/**
 * Files one compared value into the accumulator. Equal non-blank values are consistent and green.
 * If either side is blank the row is "一方未检测" in yellow, even when both are blank. Otherwise it is
 * "不一致" in red. For example "A"/"A" is green, "A"/"" is yellow, ""/"" is yellow, and "A"/"B" is
 * red.
 */
private fun setResult(
  compareResult: CompareAccumulator,
  name: String,
  left: String,
  right: String,
  items: List<CompareEntry>,
  type: String,
  title: String? = null
) {
  // Blank equal values fall through to the differing branch, because an empty value means the item
  // was not recorded.
  if (left == right && left.isNotBlank() && right.isNotBlank()) {
    if (title != null) {
      compareResult.addConsistentTitle(title)
    }
    compareResult.consistentItems += CompareResultItem(
      type,
      name,
      "一致",
      CompareStatusColor.Green,
      items
    )
    return
  }

  // The section title goes to the same side as the row, so a section whose items split between the
  // two lists is titled in both.
  if (title != null) {
    compareResult.addDifferentTitle(title)
  }
  compareResult.differentItems += CompareResultItem(
    type = type,
    name = name,
    status = if (left.isBlank() || right.isBlank()) "一方未检测" else "不一致",
    statusColor = if (left.isBlank() || right.isBlank()) CompareStatusColor.Yellow else CompareStatusColor.Red,
    items = items
  )
}

/**
 * Builds a heading row; the "t" status is what the row renderer and the tap handlers check.
 */
fun createTitleItem(title: String): CompareResultItem {
  return CompareResultItem(name = title, status = "t")
}

/**
 * Out-of-range indexes give an empty report, so the helpers below return blank values instead of
 * throwing.
 */
private fun reportAt(list: List<CompareReport>, index: Int): CompareReport {
  return list.getOrNull(index) ?: CompareReport()
}

/**
 * Base entry holding a report's inspector and detection date; the item and car-info helpers copy
 * it and add their own fields.
 */
private fun personInfoAt(list: List<CompareReport>, index: Int): CompareEntry {
  val report = reportAt(list, index)
  return CompareEntry(
    person = ComparePerson(
      name = report.detectionPerson,
      userId = report.detectionPersonId,
      portrait = report.detectionPersonPortrait
    ),
    date = report.detectionDate
  )
}

/**
 * Each side's entry keeps that side's own status, remarks, images and video, for the details page
 * to show side by side.
 */
private fun detectItemEntry(list: List<CompareReport>, item: CompareDetectItem, index: Int): CompareEntry {
  return personInfoAt(list, index).copy(
    name = item.name,
    status = item.status,
    remarks = item.remarks,
    imgList = item.imgList,
    videoUrl = item.videoUrl
  )
}

/**
 * Car-info entries put the field value in `content` and leave the detection fields at their
 * defaults.
 */
private fun carInfoEntry(list: List<CompareReport>, index: Int, name: String, content: String): CompareEntry {
  return personInfoAt(list, index).copy(
    name = name,
    content = content
  )
}

/**
 * Builds the scroll-cache key from each report's type, inspector id, date, VIN, model id and the
 * item counts of the first skeleton, facade, interior, water and fire sections, joined with "#"
 * inside a report and "|" between reports. Two visits with identical values share one cached
 * offset.
 */
private fun toComparePageKey(list: List<CompareReport>): String {
  if (list.isEmpty()) return ""
  return list.joinToString("|") { report ->
    listOf(
      report.type,
      "${report.detectionPersonId}",
      report.detectionDate,
      report.bill.vin,
      report.bill.carInfo.chexingId,
      "${firstItems(report.skeleton).size}",
      "${firstItems(report.facade).size}",
      "${firstItems(report.interior).size}",
      "${firstItems(report.water).size}",
      "${firstItems(report.fire).size}"
    ).joinToString("#")
  }
}

/**
 * Any key other than the three listed reads an empty list and so returns false.
 */
private fun sectionStatusFlag(report: CompareReport, key: String): Boolean {
  val list = when (key) {
    "skeleton" -> report.skeleton
    "water" -> report.water
    "fire" -> report.fire
    else -> emptyList()
  }
  // Reads the status of the first section itself, not of its items; a missing first section gives
  // an empty status and a false flag.
  val status = list.firstOrNull()?.status.orEmpty()
  return status == "严重" || status == "轻微"
}

/**
 * Only the first section of each group is compared; later sections in a list are ignored
 * throughout this page.
 */
private fun firstItems(sections: List<CompareSection>): List<CompareDetectItem> {
  return sections.firstOrNull()?.items.orEmpty()
}

/**
 * Only the first section is rewritten, matching `firstItems`; later sections are returned
 * unchanged, and an empty list is returned as is.
 */
private fun withClearedFirstItemStatus(sections: List<CompareSection>): List<CompareSection> {
  if (sections.isEmpty()) return sections
  return sections.mapIndexed { index, section ->
    if (index != 0) return@mapIndexed section
    section.copy(items = section.items.map { item -> item.copy(status = "") })
  }
}

/**
 * Data-class `copy` is shallow, so the bill, car info and every section list are rebuilt so the
 * copy shares no nested object with the original.
 */
private fun deepCopy(report: CompareReport): CompareReport {
  return report.copy(
    bill = report.bill.copy(carInfo = report.bill.carInfo.copy()),
    skeleton = deepCopy(report.skeleton),
    facade = deepCopy(report.facade),
    interior = deepCopy(report.interior),
    water = deepCopy(report.water),
    fire = deepCopy(report.fire),
    iptpart = deepCopy(report.iptpart),
    electrical = deepCopy(report.electrical),
    roadtest = deepCopy(report.roadtest)
  )
}

/**
 * Rebuilds each section and item, and copies each image list into a new list.
 */
private fun deepCopy(sections: List<CompareSection>): List<CompareSection> {
  return sections.map { section ->
    section.copy(
      items = section.items.map { item ->
        item.copy(imgList = item.imgList.toList())
      }
    )
  }
}

/**
 * Joins brand and series with one space, or uses whichever is non-blank. For example "X" and "Y"
 * gives "X Y", "" and "Y" gives "Y", and two blanks give "".
 */
private fun carName(bill: CompareBill): String {
  if (bill.carInfo.pinpai.isBlank() && bill.carInfo.chexi.isBlank()) return ""
  if (bill.carInfo.pinpai.isBlank()) return bill.carInfo.chexi
  if (bill.carInfo.chexi.isBlank()) return bill.carInfo.pinpai
  return "${bill.carInfo.pinpai} ${bill.carInfo.chexi}"
}

/**
 * Elements that are not records are dropped, so a partly malformed array can still yield a shorter
 * list.
 */
private fun toCompareReportList(value: Any?): List<CompareReport> {
  return asRecordList(value).map { row ->
    row.toCompareReport()
  }
}

/**
 * Every missing or wrongly typed field becomes an empty string, zero or empty list rather than
 * failing the parse.
 */
private fun Map<String, Any?>.toCompareReport(): CompareReport {
  return CompareReport(
    type = asString(this["type"]),
    detectionPerson = asString(this["detectionPerson"]),
    detectionPersonId = asLong(this["detectionPersonId"]),
    detectionPersonPortrait = asString(this["detectionPersonPortrait"]),
    detectionDate = asString(this["detectionDate"]),
    bill = toCompareBill(asRecord(this["bill"]) ?: emptyMap()),
    skeleton = asSectionList(this["skeleton"]),
    facade = asSectionList(this["facade"]),
    interior = asSectionList(this["interior"]),
    water = asSectionList(this["water"]),
    fire = asSectionList(this["fire"]),
    iptpart = asSectionList(this["iptpart"]),
    electrical = asSectionList(this["electrical"]),
    roadtest = asSectionList(this["roadtest"])
  )
}

/**
 * A missing or unparseable `carInfo` becomes an empty map, so all three car-info fields read as
 * blank.
 */
private fun toCompareBill(bill: Map<String, Any?>): CompareBill {
  val carInfo = asRecord(bill["carInfo"]) ?: emptyMap()
  return CompareBill(
    vin = asString(bill["vin"]),
    carInfo = CompareCarInfo(
      chexingId = asString(carInfo["chexingId"]),
      pinpai = asString(carInfo["pinpai"]),
      chexi = asString(carInfo["chexi"])
    ),
    departureDate = asString(bill["departureDate"]),
    firstLicenceDate = asString(bill["firstLicenceDate"]),
    carLocation = asString(bill["carLocation"]),
    licenseAttribution = asString(bill["licenseAttribution"]),
    vehicleMileage = asString(bill["vehicleMileage"]),
    carGearbox = asString(bill["carGearbox"]),
    environmentalStandard = asString(bill["environmentalStandard"]),
    annualInspection = asString(bill["annualInspection"]),
    compulsoryInsurance = asString(bill["compulsoryInsurance"]),
    commercialInsurance = asString(bill["commercialInsurance"]),
    useProperty = asString(bill["useProperty"]),
    carColor = asString(bill["carColor"]),
    keysCount = asString(bill["keysCount"])
  )
}

/**
 * Each section and each item inside it accept the same map, `JSONObject` or JSON-string forms as
 * the top-level list.
 */
private fun asSectionList(value: Any?): List<CompareSection> {
  return asRecordList(value).map { section ->
    CompareSection(
      status = asString(section["status"]),
      items = asRecordList(section["items"]).map { item ->
        CompareDetectItem(
          name = asString(item["name"]),
          status = asString(item["status"]),
          remarks = asString(item["remarks"]),
          imgList = asStringList(item["imgList"]),
          videoUrl = asString(item["videoUrl"])
        )
      }
    )
  }
}

/**
 * Turns a row into plain maps and lists for the navigation params; the colour is sent as its
 * `rawValue`.
 */
private fun CompareResultItem.toPayload(): Map<String, Any?> {
  return mapOf(
    "type" to type,
    "name" to name,
    "status" to status,
    "color" to statusColor.rawValue,
    "items" to items.map { it.toPayload() }
  )
}

private fun CompareEntry.toPayload(): Map<String, Any?> {
  return mapOf(
    "person" to person.toPayload(),
    "date" to date,
    "name" to name,
    "content" to content,
    "status" to status,
    "result" to result,
    "remarks" to remarks,
    "imgList" to imgList,
    "videoUrl" to videoUrl
  )
}

private fun ComparePerson.toPayload(): Map<String, Any?> {
  return mapOf(
    "name" to name,
    "userId" to userId,
    "portrait" to portrait
  )
}

/**
 * Accepts a `Map`, a `JSONObject` or a string holding a JSON object; a string that fails to parse,
 * or any other type, gives null.
 */
private fun asRecord(value: Any?): Map<String, Any?>? {
  return when (value) {
    is Map<*, *> -> {
      // The cast is not checked, so a map with non-string keys passes through as is.
      @Suppress("UNCHECKED_CAST")
      value as Map<String, Any?>
    }
    is JSONObject -> value.toMapValue()
    is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
    else -> null
  }
}

/**
 * A string that is not a valid JSON array gives an empty list rather than an error.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
  return when (value) {
    is List<*> -> value.mapNotNull(::asRecord)
    is JSONArray -> value.toListValue().mapNotNull(::asRecord)
    is String -> runCatching { JSONArray(value).toListValue().mapNotNull(::asRecord) }
      .getOrDefault(emptyList())
    else -> emptyList()
  }
}

/**
 * Blank entries are removed in every branch, so empty image slots never reach the entries.
 */
private fun asStringList(value: Any?): List<String> {
  return when (value) {
    is List<*> -> value.map { asString(it) }.filter { it.isNotBlank() }
    is JSONArray -> value.toListValue().map { asString(it) }.filter { it.isNotBlank() }
    is String -> {
      // A string starting with "[" is parsed as a JSON array and becomes empty if parsing fails.
      // Any other string is split on commas, so "a.jpg, ,b.jpg" gives ["a.jpg", "b.jpg"].
      if (value.trim().startsWith("[")) {
        runCatching {
          JSONArray(value).toListValue()
            .map { asString(it) }
            .filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
      } else {
        value.split(",").map { it.trim() }.filter { it.isNotBlank() }
      }
    }
    else -> emptyList()
  }
}

/**
 * Numbers and booleans are turned into text, so `12` and `"12"` compare equal in `setResult`.
 * Maps, lists and other objects give the default.
 */
private fun asString(value: Any?, default: String = ""): String {
  return when (value) {
    null -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
  }
}

/**
 * Strings are trimmed before parsing, so " 42 " gives 42, while "abc" gives the default. True maps
 * to 1 and false to 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
  return when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
  }
}

/**
 * Converts recursively so nested objects and arrays become plain maps and lists, and
 * `JSONObject.NULL` becomes a Kotlin null, which `asString` then treats as missing.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
  val result = mutableMapOf<String, Any?>()
  keys().forEach { key ->
    val item = opt(key)
    result[key] = when (item) {
      JSONObject.NULL -> null
      is JSONObject -> item.toMapValue()
      is JSONArray -> item.toListValue()
      else -> item
    }
  }
  return result
}

/**
 * Applies the same element conversion as `toMapValue`, keeping order and turning `JSONObject.NULL`
 * into null.
 */
private fun JSONArray.toListValue(): List<Any?> {
  return (0 until length()).map { index ->
    when (val item = opt(index)) {
      JSONObject.NULL -> null
      is JSONObject -> item.toMapValue()
      is JSONArray -> item.toListValue()
      else -> item
    }
  }
}
