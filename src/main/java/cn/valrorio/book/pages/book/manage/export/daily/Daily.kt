/*
 * Renders a page that exports a book's daily bills to an Excel file on the server. The user picks
 * a bill type and a date range, confirms, and can then copy a download link to the clipboard.
 * Route params are parsed into a positive book id, and a bad id shows an error toast and leaves
 * the page. The composable owns every piece of state and passes the MutableState holders to
 * top-level functions that change them. The export path runs confirmExport, doExport,
 * showExportSuccessDialog and copyDownloadLink in that order; the picker path runs openDatePicker
 * and then adjustRange, which share the active-date holder.
 */
package cn.valrorio.book.pages.book.manage.export.daily

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Earliest date the picker allows; the latest is computed on each open as the last day of next
 * year.
 */
private const val DATE_START_LIMIT = "1999-01-01"

/**
 * Each label is shown in the type row, sent unchanged as the request's eType, and put into the
 * success file name; the first entry is the default selection.
 */
private val DailyBillTypes = listOf("全部", "收入", "支出")

private const val EXPORT_TOKEN_API = "daily/generate/excel/token"

private const val EXPORT_DAILY_API = "daily/export/excel"

/**
 * Opened by the nav bar's right action with the current book id and a fixed type tag.
 */
private const val EXPORT_RECORD_ROUTE = "pages/book/manage/export/record/record"

/**
 * Book manage export daily page.
 *
 * @param params Route params, expected to include `{ "bookId": "10" }`.
 * @param onBack Back action handler.
 * @param onNavigate Route navigation callback.
 */
@Composable
public fun BookManageExportDailyPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (path: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val logger = remember { Logger("BookManageExportDailyPage") }
  val scope = rememberCoroutineScope()
  val datePickerController = remember { DatePickerController() }
  // Remembered once so the default range does not shift on recomposition; it holds the first and
  // last days of the current month and seeds both date holders.
  val defaultDateRange = remember { currentMonthRange() }

  // Rebuilt when params change; the effect below parses the params again and validates them.
  val routeState = remember(params) { mutableStateOf(params.toDailyExportRouteState()) }
  // Starts from the first parse even when that id is 0. The effect overwrites it only with a
  // positive id, so an invalid new route leaves the previous id in place.
  val bookId = remember { mutableLongStateOf(routeState.value.bookId) }
  val selectedType = remember { mutableStateOf(DailyBillTypes.first()) }
  val startDate = remember { mutableStateOf(defaultDateRange.first) }
  val endDate = remember { mutableStateOf(defaultDateRange.second) }
  // 0 means no export file yet. It is set only after an export that is not pending, and
  // copyDownloadLink rejects any value of 0 or below.
  val exportFileId = remember { mutableLongStateOf(0L) }
  // Which date the open picker edits. openDatePicker sets it before opening, and adjustRange reads
  // it when the user confirms.
  val activeDate = remember { mutableStateOf(DateField.START) }

  val importPageBg = colorResource(R.color.color_F0F0F0)
  val itemColor = colorResource(R.color.color_FFFFFF)
  val systemColor999999 = colorResource(R.color.color_333333)
  val systemColor777777 = colorResource(R.color.color_606060)
  val systemColor666666 = colorResource(R.color.color_DCDCDC)
  val exportBtnColor = colorResource(R.color.color_C40000)
  val exportBtnTextColor = colorResource(R.color.color_FFFFFF)

  // Runs again whenever params change. A missing or non-positive id shows a failure toast and
  // calls onBack before bookId is touched.
  LaunchedEffect(params) {
    routeState.value = params.toDailyExportRouteState()
    if (!routeState.value.valid || routeState.value.bookId <= 0L) {
      Uni.showFailToast("页面参数错误")
      onBack()
      return@LaunchedEffect
    }
    bookId.longValue = routeState.value.bookId
  }

  DisposableEffect(Unit) {
    onDispose {
    }
  }

  Box(
    modifier = Modifier
      .customKeyboardPan()
      .fillMaxSize()
      .background(importPageBg),
    contentAlignment = Alignment.TopStart,
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .background(importPageBg),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Reads bookId when clicked, so the route gets the id current at that moment.
      NavBar(
        title = "导出日常记账账单",
        rightText = "导出记录",
        rightTextFontSize = 16,
        onBackClick = onBack,
        onRightClick = {
          onNavigate(
            EXPORT_RECORD_ROUTE,
            mapOf("bookId" to bookId.longValue, "type" to "日常"),
          )
        },
      )

      Column(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .background(importPageBg),
        horizontalAlignment = Alignment.Start,
      ) {
        SectionTitle(
          text = "导出账单类型",
          color = systemColor777777,
        )
        BillTypeRow(
          selectedType = selectedType.value,
          cardBg = itemColor,
          textColor = systemColor999999,
          onSelect = { selectedType.value = it },
        )

        SectionTitle(
          text = "导出账单日期",
          color = systemColor777777,
        )
        // Both handlers share the same state holders and differ only in the field passed, which
        // decides which date the picker result replaces.
        DateRangeRow(
          startDate = startDate.value,
          endDate = endDate.value,
          cardBg = itemColor,
          textColor = systemColor999999,
          dividerColor = systemColor666666,
          onStartClick = {
            openDatePicker(
              controller = datePickerController,
              activeDate = activeDate,
              startDate = startDate,
              endDate = endDate,
              field = DateField.START,
            )
          },
          onEndClick = {
            openDatePicker(
              controller = datePickerController,
              activeDate = activeDate,
              startDate = startDate,
              endDate = endDate,
              field = DateField.END,
            )
          },
        )

        Box(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 125.dp),
          contentAlignment = Alignment.Center,
        ) {
          // All state goes in as holders, so the confirm dialog and the coroutine read the values
          // current when they run, not when the button was drawn.
          ExportButton(
            bg = exportBtnColor,
            textColor = exportBtnTextColor,
            onClick = {
              confirmExport(
                scope = scope,
                bookId = bookId,
                logger = logger,
                selectedType = selectedType,
                startDate = startDate,
                endDate = endDate,
                exportFileId = exportFileId,
              )
            },
          )
        }
      }
    }

    // Placed after the Column inside the Box so it draws above the page; it opens only through the
    // controller.
    LabelDatePicker(controller = datePickerController)
  }
}

@Composable
private fun SectionTitle(text: String, color: Color) {
  Text(
    text = text,
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 15.dp, top = 15.dp, bottom = 15.dp),
    color = color,
    fontSize = displayService.getFontSize(13f).sp,
  )
}

@Composable
private fun BillTypeRow(
  selectedType: String,
  cardBg: Color,
  textColor: Color,
  onSelect: (String) -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(55.dp)
      .background(cardBg),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Three equal-weight cells. The first is aligned to the start, the last to the end and the
    // middle one is centered, so together with the 15dp outer padding the labels line up with the
    // card edges. A click passes the label string itself, and that string becomes the selected
    // type.
    DailyBillTypes.forEachIndexed { index, type ->
      Row(
        modifier = Modifier
          .weight(1f)
          .height(55.dp)
          .clickable { onSelect(type) }
          .padding(
            start = if (index == 0) 15.dp else 0.dp,
            end = if (index == DailyBillTypes.lastIndex) 15.dp else 0.dp,
          ),
        horizontalArrangement = when (index) {
          0 -> Arrangement.Start
          DailyBillTypes.lastIndex -> Arrangement.End
          else -> Arrangement.Center
        },
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = type,
          color = textColor,
          fontSize = displayService.getFontSize(14f).sp,
        )
        SelectionCheck(
          selected = selectedType == type,
          modifier = Modifier.padding(start = 10.dp),
        )
      }
    }
  }
}

@Composable
private fun SelectionCheck(selected: Boolean, modifier: Modifier = Modifier) {
  Image(
    painter = painterResource(
      id = if (selected) R.drawable.toggle_check else R.drawable.toggle_bg,
    ),
    contentDescription = null,
    modifier = modifier.size(20.dp),
    contentScale = ContentScale.Fit,
  )
}

@Composable
private fun DateRangeRow(
  startDate: String,
  endDate: String,
  cardBg: Color,
  textColor: Color,
  dividerColor: Color,
  onStartClick: () -> Unit,
  onEndClick: () -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(45.dp)
      .background(cardBg)
      .padding(horizontal = 15.dp),
    horizontalArrangement = Arrangement.SpaceAround,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    DateBox(
      date = startDate,
      cardBg = cardBg,
      textColor = textColor,
      borderColor = dividerColor,
      modifier = Modifier.weight(1f),
      onClick = onStartClick,
    )
    Text(
      text = "-",
      modifier = Modifier.padding(horizontal = 2.5.dp),
      color = textColor,
      fontSize = displayService.getFontSize(14f).sp,
      textAlign = TextAlign.Center,
    )
    DateBox(
      date = endDate,
      cardBg = cardBg,
      textColor = textColor,
      borderColor = dividerColor,
      modifier = Modifier.weight(1f),
      onClick = onEndClick,
    )
  }
}

@Composable
private fun DateBox(
  date: String,
  cardBg: Color,
  textColor: Color,
  borderColor: Color,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  val shape = RoundedCornerShape(4.dp)
  Row(
    modifier = modifier
      .height(36.dp)
      .background(cardBg, shape)
      .border(0.5.dp, borderColor, shape)
      .clickable { onClick() },
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = date,
      color = textColor,
      fontSize = displayService.getFontSize(14f).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Image(
      painter = painterResource(id = R.drawable.arrow_red),
      contentDescription = null,
      modifier = Modifier
        .padding(start = 5.dp)
        .size(width = 9.dp, height = 6.dp),
      contentScale = ContentScale.Fit,
    )
  }
}

@Composable
private fun ExportButton(bg: Color, textColor: Color, onClick: () -> Unit) {
  Box(
    modifier = Modifier
      .fillMaxWidth(0.867f)
      .height(45.dp)
      .clip(RoundedCornerShape(30.dp))
      .background(bg)
      .clickable { onClick() },
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = "导出账单",
      color = textColor,
      fontSize = displayService.getFontSize(16f).sp,
      fontWeight = FontWeight.Bold,
    )
  }
}

/**
 * A missing, non-numeric or non-positive bookId becomes 0 with valid false. For example, "param"
 * holding {"bookId":"10"} gives id 10 with valid true.
 */
private fun Map<String, Any?>.toDailyExportRouteState(): DailyExportRouteState {
  val source = routeSource()
  val bookId = source["bookId"].asLong()
  return DailyExportRouteState(
    bookId = bookId,
    valid = bookId > 0L,
  )
}

// Route params may be nested under "param" or "data"; otherwise the map itself is used.
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
  // Only values that convert to a map count. A JSON string under "param" is parsed, while a number
  // there falls through to "data" and then to the map itself.
  return this["param"].asMap()
    ?: this["data"].asMap()
    ?: this
}

private fun confirmExport(
  scope: CoroutineScope,
  bookId: MutableLongState,
  logger: Logger,
  selectedType: MutableState<String>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  exportFileId: MutableLongState,
) {
  // The export starts only on a confirm. Cancelling or dismissing returns without touching any
  // state.
  Uni.showModal(
    title = "提示",
    content = "确定导出日常账单吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "确定",
  ) { result: UniShowModalResult ->
    if (!result.confirm) return@showModal
    doExport(
      scope = scope,
      bookId = bookId,
      logger = logger,
      selectedType = selectedType,
      startDate = startDate,
      endDate = endDate,
      exportFileId = exportFileId,
    )
  }
}

private fun doExport(
  scope: CoroutineScope,
  bookId: MutableLongState,
  logger: Logger,
  selectedType: MutableState<String>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  exportFileId: MutableLongState,
) {
  // Checked before any loading indicator appears, so a missing user or book id only shows a toast.
  val user = userService.getUser()
  val userId = user.userId
  if (userId <= 0L || bookId.longValue <= 0L) {
    Uni.showFailToast("页面参数错误")
    return
  }

  // The scope comes from rememberCoroutineScope, so the request is cancelled if the page leaves
  // composition.
  scope.launch {
    Uni.showLoading("正在导出账单")
    try {
      val data = DailyExportRequest(
        userId = userId,
        bookId = bookId.longValue,
        eType = selectedType.value,
        startDate = startDate.value,
        endDate = endDate.value,
      )
      // The network call runs on the IO dispatcher, and the result comes back to the launching
      // context for UI calls.
      val res = withContext(Dispatchers.IO) { dailyExportResponse(data) }
      // Loading is hidden before the result is checked, so every return below, and the catch
      // block, leaves no spinner behind.
      Uni.hideLoading()
      if (res.responseCode() != 200) {
        Uni.showFailToast(res.responseMsg("导出失败"))
        return@launch
      }

      // Null when "data" is missing or is not map-like. The status check then sees 0 and the id
      // becomes 0.
      val exportData = res["data"].asMap()
      // Status -1 means the file is still being generated on the server.
      if (exportData?.get("status").asInt() == -1) {
        Uni.showToast("正在生成中，请5分钟之后在导出记录中下载！")
        return@launch
      }

      // If data had no id, this stores 0. The success dialog still appears, but copying the link
      // then fails with a toast.
      exportFileId.longValue = exportData?.get("id").asLong()
      showExportSuccessDialog(
        selectedType = selectedType,
        startDate = startDate,
        endDate = endDate,
        scope = scope,
        exportFileId = exportFileId,
        logger = logger,
      )
    } catch (e: Throwable) {
      logger.error("[BookManageExportDaily] " + "export failed", e.message.orEmpty())
      Uni.hideLoading()
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}

private fun showExportSuccessDialog(
  selectedType: MutableState<String>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  scope: CoroutineScope,
  exportFileId: MutableLongState,
  logger: Logger,
) {
  // The name is built from the current type and dates. It is only shown as text; the real link is
  // fetched on demand.
  val fileName = "日常${selectedType.value}-${startDate.value}--${endDate.value}.xlsx"
  Uni.showModal(
    title = "提示",
    content = "导出成功\n账单Excel表格下载链接: " +
      "\n  $fileName",
    showCancel = true,
    cancelText = "取消",
    confirmText = "复制下载链接",
  ) { result: UniShowModalResult ->
    if (result.confirm) {
      copyDownloadLink(
        scope = scope,
        exportFileId = exportFileId,
        logger = logger,
      )
    }
  }
}

private fun copyDownloadLink(
  scope: CoroutineScope,
  exportFileId: MutableLongState,
  logger: Logger,
) {
  // Captured before launching so the request uses the id as it was at the tap.
  val exportFileIdValue = exportFileId.longValue
  if (exportFileIdValue <= 0L) {
    Uni.showFailToast("导出文件信息异常")
    return
  }

  scope.launch {
    try {
      val res = withContext(Dispatchers.IO) {
        copyDownloadLinkResponse(exportFileIdValue)
      }
      if (res.responseCode() != 200) {
        Uni.showFailToast(res.responseMsg("获取链接失败"))
        return@launch
      }

      // Only a string, number or boolean gives text here; an object or a missing value turns blank
      // and is rejected below.
      val link = res["data"].asString()
      if (link.isBlank()) {
        Uni.showFailToast("获取链接失败")
        return@launch
      }

      Uni.setClipboardData(data = link)
      Uni.showSuccessToast("复制成功")
    } catch (e: Throwable) {
      logger.error("[BookManageExportDaily] " + "copy link failed", e.message.orEmpty())
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}

private fun openDatePicker(
  controller: DatePickerController,
  activeDate: MutableState<DateField>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  field: DateField,
) {
  // Sets the active field first, so adjustRange, which runs on confirm, applies the result to the
  // right date.
  Uni.hideKeyboard()
  activeDate.value = field
  val today = LocalDate.now()
  // Opens on the edited field's current value, and the label is cut to its first 10 characters
  // (yyyy-MM-dd) before adjusting.
  controller.open(
    DatePickerOptions(
      mode = DatePickerMode.YEAR_MONTH_DAY,
      value = if (field == DateField.START) startDate.value else endDate.value,
      start = DATE_START_LIMIT,
      end = "${today.year + 1}-12-31",
      onConfirm = { result: PickerResult ->
        adjustRange(
          startDate = startDate,
          endDate = endDate,
          activeDate = activeDate,
          value = result.label.take(10),
        )
      },
    ),
  )
}

// Applies the picked date and keeps the range ordered and no longer than one year.
private fun adjustRange(
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  activeDate: MutableState<DateField>,
  value: String,
) {
  // A label that is not a valid date is ignored, and neither date changes.
  if (!isIsoDate(value)) return
  val selected = value.toLocalDateOrNull() ?: return
  // An unparsable stored date falls back to the picked date, so the order checks below then pass.
  val start = startDate.value.toLocalDateOrNull() ?: selected
  val end = endDate.value.toLocalDateOrNull() ?: selected

  when (activeDate.value) {
    DateField.START -> {
      startDate.value = value
      // A start after the end moves the end to the last day of the picked month. For example, a
      // start picked on the 20th of a 31-day month sets the end to the 31st.
      if (selected.isAfter(end)) {
        endDate.value = monthEnd(value)
      }
      // This check runs after any reordering. When the span is over 366 days, the end is pulled to
      // exactly one year after the new start, which keeps the range at a year or less.
      if (daysBetween(startDate.value, endDate.value) > 366L) {
        Uni.showToast("每批最多选择一年日期范围！")
        endDate.value = selected.plusYears(1).toDateText()
      }
    }

    DateField.END -> {
      endDate.value = value
      // Mirrors the start case: an end before the start moves the start to the first day of the
      // picked month.
      if (selected.isBefore(start)) {
        startDate.value = monthStart(value)
      }
      if (daysBetween(startDate.value, endDate.value) > 366L) {
        Uni.showToast("每批最多选择一年日期范围！")
        // Pulls the start to one year before the picked end, so the edited date stays as chosen
        // and the other one gives way.
        startDate.value = selected.minusYears(1).toDateText()
      }
    }
  }
}

private fun currentMonthRange(): Pair<String, String> {
  val today = LocalDate.now()
  // Example: any day in a 30-day month gives the 1st and the 30th of that month, as ISO text.
  return today.withDayOfMonth(1).toDateText() to today.withDayOfMonth(today.lengthOfMonth()).toDateText()
}

private fun monthStart(value: String): String {
  // Text that cannot be parsed is returned unchanged and never replaced with a default.
  return value.toLocalDateOrNull()?.withDayOfMonth(1)?.toDateText() ?: value
}

private fun monthEnd(value: String): String {
  val date = value.toLocalDateOrNull() ?: return value
  return date.withDayOfMonth(date.lengthOfMonth()).toDateText()
}

private fun daysBetween(start: String, end: String): Long {
  val startDate = start.toLocalDateOrNull() ?: return 0L
  val endDate = end.toLocalDateOrNull() ?: return 0L
  // The result is absolute, so the order does not matter; unparsable input counts as 0 days and
  // never triggers the one-year limit.
  return abs(ChronoUnit.DAYS.between(startDate, endDate))
}

private fun isIsoDate(value: String): Boolean {
  return value.toLocalDateOrNull() != null
}

private fun String.toLocalDateOrNull(): LocalDate? {
  // Only the first 10 characters are parsed, so "yyyy-MM-dd HH:mm" text is accepted; any parse
  // failure gives null.
  return runCatching { LocalDate.parse(take(10)) }.getOrNull()
}

private fun LocalDate.toDateText(): String {
  return toString()
}

private fun Map<String, Any?>.responseCode(): Int {
  // Uses "code" and falls back to "status" when code is absent or not numeric. For example,
  // {"status":200} gives 200, while neither key gives 0.
  return get("code").asInt(get("status").asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
  // A missing, null or blank "msg" falls back to the caller's default text.
  return get("msg").asString(defaultValue).ifBlank { defaultValue }
}

private fun Any?.asMap(): Map<String, Any?>? {
  if (this == null || this == JSONObject.NULL) return null
  // Map keys are turned into strings, a JSONObject is copied, and a string is parsed as a JSON
  // object. Anything else, or JSON that fails to parse, gives null.
  return when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }
}

private fun JSONObject.toMap(): Map<String, Any?> {
  val result = linkedMapOf<String, Any?>()
  val keys = keys()
  while (keys.hasNext()) {
    val key = keys.next()
    val value = opt(key)
    // JSONObject.NULL becomes Kotlin null so the as* helpers treat it as missing. Nested objects
    // stay as JSONObject and are converted later by asMap.
    result[key] = if (value == JSONObject.NULL) null else value
  }
  return result
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
  if (this == null || this == JSONObject.NULL) return defaultValue
  // Numbers are truncated toward zero, strings are trimmed before parsing (" 10 " gives 10),
  // booleans map to 1 or 0, and anything else gives the default.
  return when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
  if (this == null || this == JSONObject.NULL) return defaultValue
  // Follows the same rules as asLong but for Int; a large Long narrows with Kotlin's toInt
  // wrap-around.
  return when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }
}

private fun Any?.asString(defaultValue: String = ""): String {
  if (this == null || this == JSONObject.NULL) return defaultValue
  // Numbers and booleans become their toString text; maps, lists and other objects give the
  // default, not their text.
  return when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
  }
}
