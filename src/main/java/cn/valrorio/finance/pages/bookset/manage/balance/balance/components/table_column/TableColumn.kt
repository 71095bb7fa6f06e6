/*
 * Shows a balance table for the current book set: a filter bar with start and end period buttons
 * and a keyword search box, above a scrolling list of cards that give each item's number, name and
 * three rows of debit and credit amounts. BalanceTableColumn keeps all screen state in remembered
 * MutableState holders and passes plain values and callbacks down to the stateless composables
 * below it. When the screen is entered, or params changes, getDate loads the available periods and
 * then calls getList, which posts the query and replaces the list; confirming a picked date or
 * submitting a search also runs getList. The picker options come from the loaded periods, so the
 * date buttons open nothing until getDate has filled them. Loosely typed response data (Map,
 * JSONObject, JSON text or raw values) is converted by the as-helpers at the end, which return
 * defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.finance.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.util.Calendar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route passed to onNavigate when a card is tapped, together with that item and the current period
 * range.
 */
private const val ROUTE_AC_SUBJECT = "pages/bookset/stat/assistcheck/acsubject"

@Composable
fun BalanceTableColumn(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BalanceTableColumn") }
    val scope = rememberCoroutineScope()
    val pickerController = remember { LabelPickerController() }
    // Read once and kept for the life of this composition; getList and getDate send no request
    // when it is zero or negative.
    val uid = remember { userService.getRuntimeUserId() }
    // Holds either a Long or a String, whichever asTypeIdValue returns: a missing key gives 0L, an
    // Int 5 gives 5L, a blank string gives "0". It is sent unchanged as "typeId" in the query
    // body.
    val typeId = remember { mutableStateOf(params["typeId"].asTypeIdValue()) }
    // Sent as the "order" field; nothing in this file changes it from "asc".
    val order = remember { mutableStateOf("asc") }
    // Holds the search text and both forms of each date: sdate and edate are year-month text sent
    // to the server, while startDate and endDate are label lists whose first two entries the date
    // buttons show.
    val param = remember { mutableStateOf(TableColumnParam()) }
    val list = remember { mutableStateOf<List<TableColumnBalanceItem>>(emptyList()) }
    // Period strings from the server in year-month form; openDatePicker turns them into the
    // picker's year and month columns.
    val date = remember { mutableStateOf<List<String>>(emptyList()) }
    // Records which button opened the picker; onConfirm reads this state rather than a captured
    // value, so a confirm applies to the side that was opened most recently.
    val type = remember { mutableStateOf("") }
    // getDate always overwrites this from the service, while getList asks the service again only
    // when the cached value is not positive.
    val bsId = remember { mutableStateOf(booksetManagerService.getCurrentBsId()) }
    // Reading param here during composition makes the content recompose whenever a callback
    // replaces param.
    val baseParam = param.value

    // Keyed on params, so a new params map cancels a running load and starts again; the loaders
    // rethrow CancellationException, so a cancelled load shows no toast.
    LaunchedEffect(params) {
        typeId.value = params["typeId"].asTypeIdValue()
        bsId.value = booksetManagerService.getCurrentBsId()
        // 进入页面先取日期范围，再由日期范围驱动余额表查询。
        getDate(uid, logger, bsId, date, param, typeId, order, list)
    }

    // The content receives only values and callbacks; every state change happens in the lambdas
    // defined here.
    BalanceTableColumnContent(
        param = baseParam,
        list = list.value,
        onSearchTextChange = {
            param.value = param.value.copy(search = it)
        },
        onSearch = {
            scope.launch {
                // The search text sent is whatever is in param at launch.
                getList(uid, logger, bsId, param, typeId, order, list)
            }
        },
        onStartDateClick = {
            openDatePicker(
                controller = pickerController,
                date = date,
                param = param,
                type = type,
                scope = scope,
                uid = uid,
                logger = logger,
                bsId = bsId,
                typeId = typeId,
                order = order,
                list = list,
                targetType = "startDate"
            )
        },
        onEndDateClick = {
            openDatePicker(
                controller = pickerController,
                date = date,
                param = param,
                type = type,
                scope = scope,
                uid = uid,
                logger = logger,
                bsId = bsId,
                typeId = typeId,
                order = order,
                list = list,
                targetType = "endDate"
            )
        },
        onItemClick = { item ->
            goItem(onNavigate, param, item)
        }
    )
    // Driven by pickerController; it is shown only when openDatePicker calls controller.open.
    LabelPicker(controller = pickerController)
}

@Composable
private fun BalanceTableColumnContent(
    param: TableColumnParam,
    list: List<TableColumnBalanceItem>,
    onSearchTextChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onItemClick: (TableColumnBalanceItem) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FilterBar(
            param = param,
            onSearchTextChange = onSearchTextChange,
            onSearch = onSearch,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )

        // weight(1f) gives the list all the height left under the 45dp filter bar, so the list
        // scrolls instead of pushing the bar off screen.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            itemsIndexed(
                items = list,
                key = { index, item -> "${item.id}_$index" }
            ) { _, item ->
                BalanceTableColumnItem(
                    item = item,
                    onItemClick = onItemClick
                )
            }
        }
    }
}

@Composable
private fun FilterBar(
    param: TableColumnParam,
    onSearchTextChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The date controls take 60% of the row width, and the search box fills the rest through
        // weight(1f).
        DateRangeControls(
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(45.dp),
            startText = param.getStartDisplayText(),
            endText = param.getEndDisplayText(),
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )
        // Adapts onSearch to the String-taking submit callback and ignores the submitted text,
        // because getList reads the search text from param. The lambda is rebuilt only when a new
        // onSearch instance arrives.
        val searchAction = remember(onSearch) {
            { _: String -> onSearch() }
        }
        // A controlled field: it shows param.search, and each edit goes back through
        // onSearchTextChange into param.
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            placeholder = "搜索",
            text = param.search,
            enterKeyType = ImeAction.Search,
            onTextChange = onSearchTextChange,
            onTextSubmit = searchAction
        )
    }
}

@Composable
private fun DateRangeControls(
    modifier: Modifier = Modifier,
    startText: String,
    endText: String,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DateButton(
            text = startText,
            onClick = onStartDateClick
        )
        // Draws a short dash between the two buttons: 5dp wide and 1.5dp tall, with 5dp of padding
        // on each side.
        Spacer(
            modifier = Modifier
                .padding(start = 5.dp, end = 5.dp)
                .width(5.dp)
                .height(1.5.dp)
                .background(colorResource(id = R.color.color_333333))
        )
        DateButton(
            text = endText,
            onClick = onEndDateClick
        )
    }
}

@Composable
private fun DateButton(
    text: String,
    onClick: () -> Unit
) {
    // Each button has a fixed width of 100dp. The border is drawn before the clip, and
    // PressableBox applies this modifier before its own background, so the pressed color is
    // clipped to the same rounded corners.
    PressableBox(
        modifier = Modifier
            .width(100.dp)
            .border(
                0.5.dp,
                colorResource(id = R.color.color_DCDCDC),
                RoundedCornerShape(3.dp)
            )
            .clip(RoundedCornerShape(3.dp)),
        pressedBackground = colorResource(id = R.color.color_pressed),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 2.5.dp, end = 2.5.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text whatever space the arrow icon leaves, and a long label is
            // cut with an ellipsis on one line.
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 2.5.dp, end = 5.dp, bottom = 2.5.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                symbol = "\ueab5",
                iconSize = 13f,
                iconColor = colorResource(id = R.color.color_000000)
            )
        }
    }
}

@Composable
private fun BalanceTableColumnItem(
    item: TableColumnBalanceItem,
    onItemClick: (TableColumnBalanceItem) -> Unit
) {
    // A card whose id is zero or negative draws nothing; a row with no "id" field parses to 0 in
    // asLong and is hidden this way, though it still keeps its slot and key in the list.
    if (item.id <= 0L) return
    // normalBackground is set to white, so the card looks unchanged until it is pressed.
    PressableBox(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        normalBackground = colorResource(id = R.color.color_FFFFFF),
        pressedBackground = colorResource(id = R.color.color_pressed),
        onClick = { onItemClick(item) }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(id = R.color.color_DCDCDC)
            )
            // A 2.5dp grey strip under the top divider separates this card from the previous one.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
            BalanceHeader(item = item)
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(id = R.color.color_DCDCDC)
            )
            // The three rows show the s, c and e field pairs in order, each as debit then credit,
            // with the labels the file gives them.
            BalanceAmountRow(type = "期初", debit = item.sjie, credit = item.sdai)
            BalanceAmountRow(type = "本期", debit = item.cjie, credit = item.cdai)
            BalanceAmountRow(type = "期末", debit = item.ejie, credit = item.edai)
        }
    }
}

@Composable
private fun BalanceHeader(item: TableColumnBalanceItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .padding(5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // asDisplayText formats num, so a Double 1001.0 appears as "1001".
            Text(
                text = item.num.asDisplayText(),
                modifier = Modifier.padding(end = 5.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colorResource(id = R.color.color_000000),
            modifier = Modifier.padding(top = 5.dp)
        )
    }
}

@Composable
private fun BalanceAmountRow(
    type: String,
    debit: Any?,
    credit: Any?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label and both amount cells each have weight(1f), which splits the row into three
        // equal columns.
        Text(
            text = type,
            modifier = Modifier
                .weight(1f)
                .padding(start = 2.5.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            maxLines = 1
        )
        AmountCell(
            tag = "借",
            amount = debit,
            modifier = Modifier.weight(1f)
        )
        AmountCell(
            tag = "贷",
            amount = credit,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun AmountCell(
    tag: String,
    amount: Any?,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tag badge appears only when hasDisplayValue is true. An amount of 0 still prints
        // "0", but without a badge, and an empty string prints nothing.
        if (amount.hasDisplayValue()) {
            Text(
                text = tag,
                modifier = Modifier
                    .size(15.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(colorResource(id = R.color.color_FFFFFF)),
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(12f).sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        Text(
            text = amount.asDisplayText(),
            modifier = Modifier.padding(start = 2.5.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Gives press feedback by changing the background color instead of a ripple; indication = null
 * turns off the default indication, and the shared interactionSource supplies the pressed state.
 */
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color = Color.Transparent,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val backgroundColor = if (pressed) {
        // A null pressedBackground falls back to the shared pressed color resource.
        pressedBackground ?: colorResource(id = R.color.color_pressed)
    } else {
        normalBackground
    }
    Box(
        modifier = modifier
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

private suspend fun getList(
    uid: Long,
    logger: Logger,
    bsId: MutableState<Long>,
    param: MutableState<TableColumnParam>,
    typeId: MutableState<Any>,
    order: MutableState<String>,
    list: MutableState<List<TableColumnBalanceItem>>
) {
    // Keeps the cached book set when it is positive and otherwise asks the service again, writing
    // the result back into bsId.
    bsId.value = bsId.value.takeIf { it > 0 } ?: booksetManagerService.getCurrentBsId()
    val targetBsId = bsId.value
    // Returns without a request, so the list keeps its old contents.
    if (uid <= 0L || targetBsId <= 0L) return
    // Fills blank dates with the current month and writes the result back before the request, so
    // the date buttons show labels even if the request then fails. For example, a blank sdate
    // becomes the current year-month, and an empty startDate is rebuilt from it by toDateLabel.
    val nextParam = param.value.withDefaultDates()
    param.value = nextParam
    val body = mapOf(
        "uid" to uid,
        "bsId" to targetBsId,
        "sdate" to nextParam.sdate,
        "edate" to nextParam.edate,
        "typeId" to typeId.value,
        "order" to order.value,
        "keyword" to nextParam.search
    )
    try {
        // The blocking post runs on the IO dispatcher; withContext then resumes on the caller's
        // dispatcher, so the state writes below happen there.
        val request: Map<String, Any?> = withContext(Dispatchers.IO) {
            httpManager.post("finance/stat/assistcheck/balance/query", body)
        }

        // On any code other than 200, a toast shows the server's "msg" text or the fallback, and
        // the current list stays as it is.
        if (request.responseCode() != 200) {
            Uni.showToast(request["msg"].asString("加载失败"))
            return
        }

        // "data" may be a Map, a JSONObject or JSON text. A missing "balances" array gives an
        // empty list that replaces the current one, and entries that do not convert to a map are
        // dropped.
        val data = request["data"].asMap()
        list.value = data?.get("balances").asList().mapNotNull { value ->
            value.asMap()?.toTableColumnBalanceItem()
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine still stops it, instead of being shown to the
        // user as a network error.
        throw e
    } catch (e: Exception) {
        // Any other failure is logged with its message, or with the exception when the message is
        // null, and a toast is shown; the list is left unchanged.
        logger.error("[BalanceTableColumn] getList failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun getDate(
    uid: Long,
    logger: Logger,
    bsId: MutableState<Long>,
    date: MutableState<List<String>>,
    param: MutableState<TableColumnParam>,
    typeId: MutableState<Any>,
    order: MutableState<String>,
    list: MutableState<List<TableColumnBalanceItem>>
) {
    // Unlike getList, this always takes the book set from the service, so re-entering the screen
    // picks up a book set change.
    val currentBsId = booksetManagerService.getCurrentBsId()
    bsId.value = currentBsId
    if (uid <= 0L || currentBsId <= 0L) return
    try {
        val request: Map<String, Any?> = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/voucher/date/get",
                mapOf(
                    "uid" to uid,
                    "bsId" to currentBsId
                )
            )
        }

        // A non-200 response returns without a toast and without calling getList, so on first
        // entry the list stays empty.
        if (request.responseCode() != 200) return
        val data = request["data"].asMap()
        // asString turns numbers into text, and blank or unconvertible entries are removed before
        // the dates reach the picker.
        date.value = data?.get("dates").asList().mapNotNull { it.asString().takeIf(String::isNotBlank) }
        // The balance query runs only after the periods have loaded, one after the other in the
        // same coroutine; getList catches its own errors.
        getList(uid, logger, bsId, param, typeId, order, list)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[BalanceTableColumn] getDate failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后试")
    }
}

private fun openDatePicker(
    controller: LabelPickerController,
    date: MutableState<List<String>>,
    param: MutableState<TableColumnParam>,
    type: MutableState<String>,
    scope: CoroutineScope,
    uid: Long,
    logger: Logger,
    bsId: MutableState<Long>,
    typeId: MutableState<Any>,
    order: MutableState<String>,
    list: MutableState<List<TableColumnBalanceItem>>,
    targetType: String
) {
    // Hides the keyboard so the search field does not stay open under the picker.
    Uni.hideKeyboard()
    val options = date.value.toDateOptions()
    // Without any loaded periods the picker is not opened and the tap does nothing.
    if (options.isEmpty()) return
    // Preselects the side's current value, or the current month when that value is blank;
    // resolvePickerIndexes falls back to the first entries if that month is not among the options.
    val selectedDate = when (targetType) {
        "startDate" -> param.value.sdate.ifBlank { currentYearMonth() }
        else -> param.value.edate.ifBlank { currentYearMonth() }
    }
    type.value = targetType
    controller.open(
        LabelPickerOptions(
            data = options,
            value = resolvePickerIndexes(selectedDate, options),
            onConfirm = { result: PickerResult ->
                param.value = param.value.applyPickedDate(type.value, result, options)
                scope.launch {
                    // Every confirm reloads the list; this code does not check that the start
                    // period is before the end period.
                    getList(uid, logger, bsId, param, typeId, order, list)
                }
            }
        )
    )
}

private fun goItem(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    param: MutableState<TableColumnParam>,
    item: TableColumnBalanceItem
) {
    // sdate and edate are read from param when the card is tapped, so the next page gets the range
    // currently shown.
    onNavigate(
        ROUTE_AC_SUBJECT,
        mapOf(
            "typeId" to item.typeId,
            "itemId" to item.id,
            "itemName" to item.name,
            "sdate" to param.value.sdate,
            "edate" to param.value.edate
        )
    )
}

/**
 * Label lists with at least two entries are kept; otherwise they are rebuilt from the date text.
 * If that text does not parse, toDateLabel returns an empty list, and the button shows its
 * placeholder text.
 */
private fun TableColumnParam.withDefaultDates(): TableColumnParam {
    val currentDate = currentYearMonth()
    val nextSdate = sdate.ifBlank { currentDate }
    val nextEdate = edate.ifBlank { currentDate }
    return copy(
        startDate = startDate.takeIf { it.size >= 2 } ?: nextSdate.toDateLabel(),
        endDate = endDate.takeIf { it.size >= 2 } ?: nextEdate.toDateLabel(),
        sdate = nextSdate,
        edate = nextEdate
    )
}

private fun TableColumnParam.getStartDisplayText(): String {
    // Joins the first two label entries around "第"; with fewer than two entries the placeholder
    // text is shown. Both display functions follow the same rule.
    return if (startDate.size >= 2) {
        "${startDate[0]}第${startDate[1]}"
    } else {
        "开始"
    }
}

private fun TableColumnParam.getEndDisplayText(): String {
    return if (endDate.size >= 2) {
        "${endDate[0]}第${endDate[1]}"
    } else {
        "结束"
    }
}

private fun TableColumnParam.applyPickedDate(
    type: String,
    result: PickerResult,
    options: List<PickerItem>
): TableColumnParam {
    // If the result cannot be turned into a year and month, the param is returned unchanged.
    val yearMonth = result.toPickedYearMonth(options) ?: return this
    val year = yearMonth.first
    val month = yearMonth.second
    // For year Y and month 3 this gives the value "Y-03" and the label list ["Y年", "3期"]. A type
    // other than the two known ones leaves the param unchanged.
    val value = "$year-${month.padMonth()}"
    val label = listOf("${year}年", "${month}期")
    return when (type) {
        "startDate" -> copy(startDate = label, sdate = value)
        "endDate" -> copy(endDate = label, edate = value)
        else -> this
    }
}

private fun PickerResult.toPickedYearMonth(options: List<PickerItem>): Pair<Int, Int>? {
    // The picked value strings are used first; both must parse as positive numbers.
    val resultYear = value.getOrNull(0)?.toIntOrNull()
    val resultMonth = value.getOrNull(1)?.toIntOrNull()
    if (resultYear != null && resultMonth != null && resultYear > 0 && resultMonth > 0) {
        return resultYear to resultMonth
    }

    // Otherwise the indexes are looked up in options, and a missing index counts as 0. An index
    // outside the lists, text that is not a number, or a non-positive value gives null.
    val yearIndex = index.getOrNull(0) ?: 0
    val monthIndex = index.getOrNull(1) ?: 0
    val yearItem = options.getOrNull(yearIndex) ?: return null
    val monthItem = yearItem.children.getOrNull(monthIndex) ?: return null
    val year = yearItem.value.toIntOrNull() ?: return null
    val month = monthItem.value.toIntOrNull() ?: return null
    return if (year > 0 && month > 0) year to month else null
}

private fun List<String>.toDateOptions(): List<PickerItem> {
    // Years keep their first-seen order only until toSortedMap, which sorts them ascending; each
    // year's months go into a sorted set, so duplicates collapse and months ascend.
    val months = linkedMapOf<Int, MutableSet<Int>>()
    forEach { dateText ->
        val parts = dateText.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
        if (year > 0 && month > 0) {
            months.getOrPut(year) { sortedSetOf() }.add(month)
        }
    }
    // For example, the inputs "Y-03", "Y-01" and "Y-03" give one year item whose children are
    // month 1 and month 3.
    return months.toSortedMap().map { (year, monthSet) ->
        PickerItem(
            label = "${year}年",
            value = "$year",
            children = monthSet.map { month ->
                PickerItem("${month}期", "$month")
            }
        )
    }
}

private fun resolvePickerIndexes(dateValue: String, options: List<PickerItem>): List<Int> {
    // An empty option list still gives a valid [0, 0] selection.
    if (options.isEmpty()) return listOf(0, 0)
    val parts = dateValue.split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    var yearIndex = 0
    var monthIndex = 0
    // A year that is not found leaves both indexes at 0. A year that is found with a month that is
    // not found selects that year and its first month.
    options.forEachIndexed { currentYearIndex, yearItem ->
        if (yearItem.value.toIntOrNull() == year) {
            yearIndex = currentYearIndex
            yearItem.children.forEachIndexed { currentMonthIndex, monthItem ->
                if (monthItem.value.toIntOrNull() == month) {
                    monthIndex = currentMonthIndex
                }
            }
        }
    }
    return listOf(yearIndex, monthIndex)
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH counts from zero, so 1 is added; the value uses the device's default time
    // zone.
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

private fun Int.padMonth(): String {
    // Pads single-digit months to two characters: 3 becomes "03" and 12 stays "12".
    return if (this < 10) "0$this" else "$this"
}

private fun String.toDateLabel(): List<String> {
    val parts = split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    // A zero, negative or unparseable part gives an empty list. toInt drops leading zeros, so "03"
    // becomes the label for month 3.
    if (year == null || month == null || year <= 0 || month <= 0) return emptyList()
    return listOf("${year}年", "${month}期")
}

/**
 * Missing fields take defaults: id becomes 0, which hides the card, and the amount fields become
 * "", which display as blank.
 */
private fun Map<String, Any?>.toTableColumnBalanceItem(): TableColumnBalanceItem {
    return TableColumnBalanceItem(
        id = this["id"].asLong(),
        typeId = this["typeId"].asTypeIdValue(),
        num = this["num"].asBalanceValue(),
        name = this["name"].asString(),
        sjie = this["sjie"].asBalanceValue(),
        sdai = this["sdai"].asBalanceValue(),
        cjie = this["cjie"].asBalanceValue(),
        cdai = this["cdai"].asBalanceValue(),
        ejie = this["ejie"].asBalanceValue(),
        edai = this["edai"].asBalanceValue()
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins when it parses; otherwise "status" is used, and then 0. So {"status": 200} gives
    // 200, and {"code": "200"} also gives 200 through string parsing.
    return this["code"].asInt(this["status"].asInt(0))
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns JSONObject.NULL for a JSON null, which toJsonValue turns into Kotlin null;
        // nested objects and arrays are converted recursively.
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
        list.add(opt(index).toJsonValue())
    }
    return list
}

/**
 * Keeps the other helpers free of org.json types: objects become maps, arrays become lists, JSON
 * null becomes null, and any other value is returned as it is.
 */
private fun Any?.toJsonValue(): Any? {
    return when {
        this == null || this == JSONObject.NULL -> null
        this is JSONObject -> toMap()
        this is JSONArray -> toListValue()
        else -> this
    }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) ->
            key.toString() to value.toJsonValue()
        }
        is JSONObject -> toMap()
        is String -> kotlin.runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> kotlin.runCatching { JSONArray(this).toListValue() }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> ifBlank { default }
        is Number,
        is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asInt(default: Int): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asTypeIdValue(): Any {
    return when (this) {
        null, JSONObject.NULL -> 0L
        is Number -> toLong()
        is String -> ifBlank { "0" }
        is Boolean -> if (this) 1L else 0L
        else -> 0L
    }
}

private fun Any?.asBalanceValue(): Any {
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number,
        is String,
        is Boolean -> this
        else -> ""
    }
}

private fun Any?.asDisplayText(): String {
    return when (this) {
        null, JSONObject.NULL -> ""
        is String -> this
        is Float -> numberDisplayText(toDouble())
        is Double -> numberDisplayText(this)
        is Number,
        is Boolean -> toString()
        else -> ""
    }
}

/**
 * 整数值按整数显示，带小数的按小数显示，非有限值显示为空。
 */
private fun numberDisplayText(value: Double): String {
    if (value.isNaN() || value.isInfinite()) return ""
    val longValue = value.toLong()
    // toLong clamps values beyond the Long range, so the round trip fails for them: 1e20 maps to
    // Long.MAX_VALUE, the comparison is false, and "1.0E20" is returned.
    return if (value == longValue.toDouble()) {
        longValue.toString()
    } else {
        value.toString()
    }
}

private fun Any?.hasDisplayValue(): Boolean {
    return when (this) {
        is Number -> toDouble() != 0.0
        is String -> trim().isNotEmpty()
        is Boolean -> this
        else -> false
    }
}
