/*
 * Builds a screen where a book manager sets, for each of five reminder kinds, how many days ahead
 * a reminder fires and which contacts receive each kind. loadData fills the contact list and the
 * per-kind day counts when route params arrive. openSettingPicker and onDateConfirm change a day
 * count through one of five single-select pickers, and onToggle flips one contact's switch for one
 * kind. The isLoading and isOperating flags are shared by these paths, so only one changing
 * request runs at a time and the switches are disabled meanwhile. Loosely typed JSON responses are
 * read through the small as* converters at the end.
 */
package cn.valrorio.book.pages.book.manage.permission.tip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The header and the body both use the two column widths, so each contact's header cell sits over
 * its switch column. TipLeftCell and SwitchCell both use RowHeight, so each kind's row has the
 * same height on both sides.
 */
private val LeftColumnWidth = 130.dp
private val ContactColumnWidth = 70.dp
private val HeaderHeight = 70.dp
private val RowHeight = 105.dp
private val SettingButtonWidth = 100.dp
private val SettingButtonHeight = 40.dp
private const val GET_TIP_DATE_API = "accountBook/get/tipDate/v2"
private const val SET_TIP_DATE_API = "accountBook/set/tipDate"
private const val ROUTE_BOOK_TIPS = "pages/book/tips/tips"

@Composable
fun BookManagePermissionTipPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManagePermissionTipPage") }
    val scope = rememberCoroutineScope()
    // Shared by the contact header and the switch matrix so both scroll together
    val headerScroll = rememberScrollState()
    val bodyScroll = rememberScrollState()
    // There is one picker controller per kind, and each is hosted by its own SelectSingle at the
    // end of the root Box. pickerController maps a kind to its controller.
    val saleController = remember { SelectSingleController() }
    val annualController = remember { SelectSingleController() }
    val compulsoryController = remember { SelectSingleController() }
    val commercialController = remember { SelectSingleController() }
    val procedureController = remember { SelectSingleController() }
    // This stays zero until loadData reads the book id. onDateConfirm and onToggle send whatever
    // value it holds when their request starts.
    var bookId by remember { mutableLongStateOf(0L) }
    var contactList by remember { mutableStateOf(emptyList<TipContactInfo>()) }
    var tipDate by remember { mutableStateOf(TipDateInfo()) }
    // This is read from the route params. It blanks the nav bar's right text and also makes
    // onRightClick return early.
    var hideBtn by remember { mutableStateOf(false) }
    // This is true only while loadData's requests run. It disables the switch images and makes
    // onToggle ignore taps.
    var isLoading by remember { mutableStateOf(false) }
    // This is set by onDateConfirm or onToggle before the request and cleared after it. A second
    // set or toggle is dropped while it is true.
    var isOperating by remember { mutableStateOf(false) }
    var navigateLocked by remember { mutableStateOf(false) }
    // The colors are resolved here and passed down to the table pieces as parameters.
    val f0 = colorResource(R.color.color_F0F0F0)
    val ff = colorResource(R.color.color_FFFFFF)
    val dc = colorResource(R.color.color_DCDCDC)
    val c4 = colorResource(R.color.color_C40000)

    // The when has no else branch, so a new kind entry fails to compile until it gets a branch
    // here. It also needs its own SelectSingle host below, or its confirm never reaches
    // onDateConfirm.
    fun pickerController(kind: TipKind): SelectSingleController =
        when (kind) {
            TipKind.Sale -> saleController
            TipKind.Annual -> annualController
            TipKind.Compulsory -> compulsoryController
            TipKind.Commercial -> commercialController
            TipKind.Procedure -> procedureController
        }

    suspend fun loadData() {
        val currentBookId = bookService.bookId
        bookId = currentBookId
        // A non-positive book id clears the contacts and returns before any request. tipDate keeps
        // its previous value and the loading flags are left untouched.
        if (currentBookId <= 0L) {
            contactList = emptyList()
            return
        }
        isLoading = true
        Uni.showLoading("加载中...")
        // The contact fetch runs first, then the tip date request, and both share one runCatching.
        // If the second call throws, the fetched contacts are discarded and contactList keeps its
        // old value.
        runCatching {
            val contacts = bookContactService.getContactsV2(currentBookId).map { it.toTipContactInfo() }
            val response = httpManager.post<Map<String, Any?>>(
                GET_TIP_DATE_API,
                mapOf(
                    "userId" to userService.runtimeUserId,
                    "bookId" to currentBookId
                )
            )
            contacts to response
        }.onSuccess { (contacts, response) ->
            contactList = contacts
            // A code other than 200 still replaces the contacts but leaves tipDate unchanged, with
            // no toast. A missing data field, or one that cannot be read as a map, is ignored the
            // same way.
            if (response.responseCode() == 200) {
                response["data"].asMap()?.let { tipDate = it.toTipDateInfo() }
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            logger.error("[BookManagePermissionTipPage] load data error", e.message ?: "")
            Uni.showFailToast("加载失败")
        }
        // Runs after both success and failure because runCatching swallows the exception, so the
        // loading overlay is dismissed unless the load was cancelled.
        Uni.hideLoading()
        isLoading = false
    }

    fun openSettingPicker(kind: TipKind) {
        // The picker offers 1 to 100 days, and each option's value is the Int day count that
        // onDateConfirm reads back through asInt. The first open parameter is the current count as
        // a string, for example "3" after a load where this kind's key was missing.
        val options = (1..100).map { SelectSingleOptionInputItem("提前${it}天提醒", it) }
        pickerController(kind).open(
            SelectSingleOpenParams(
                tipDate.value(kind).toString(),
                "设置${kind.redText}提醒日期",
                options
            )
        )
    }

    fun onDateConfirm(kind: TipKind, result: SelectSingleResult) {
        // asInt turns a non-numeric value into 0, and the next check rejects that along with any
        // negative count. A confirm that arrives while another request runs is dropped.
        val days = result.value.asInt()
        if (days <= 0 || isOperating) return
        isOperating = true
        Uni.showLoading("设置中...")
        scope.launch {
            runCatching {
                httpManager.post<Map<String, Any?>>(
                    SET_TIP_DATE_API,
                    mapOf(
                        "userId" to userService.runtimeUserId,
                        "bookId" to bookId,
                        "tipDate" to days,
                        "type" to kind.dateType
                    )
                )
            }.onSuccess { response ->
                if (response.responseCode() == 200) {
                    // Local state changes only after a 200 code, so on failure the button keeps
                    // showing the old count.
                    tipDate = tipDate.withValue(kind, days)
                    Uni.showSuccessToast("设置成功")
                } else {
                    Uni.showFailToast(response.responseMsg("设置失败"))
                }
            }.onFailure { e ->
                logger.error("[BookManagePermissionTipPage] set tip date error", e.message ?: "")
                Uni.showFailToast("网络异常")
            }
            // This runs after either outcome because runCatching catches the failure. Clearing
            // isOperating here is what lets the next set or toggle start.
            Uni.hideLoading()
            isOperating = false
        }
    }

    fun onToggle(item: TipContactInfo, kind: TipKind) {
        // Contacts without a positive userId cannot be toggled. Taps during a load or another
        // request are ignored here even though SwitchMatrix also disables the switches.
        if (item.userId <= 0L || isLoading || isOperating) return
        // The target state comes from the item captured at tap time. The request sends only userId
        // and bookId to the kind's URL, not the target state.
        val nextChecked = !item.checked(kind)
        isOperating = true
        Uni.showLoading("正在修改...")
        scope.launch {
            runCatching {
                httpManager.post<Map<String, Any?>>(
                    kind.toggleUrl,
                    mapOf(
                        "userId" to item.userId,
                        "bookId" to bookId
                    )
                )
            }.onSuccess { response ->
                if (response.responseCode() == 200) {
                    // The list is rebuilt, replacing every row with the same userId, so a contact
                    // listed twice flips in both columns.
                    contactList = contactList.map {
                        if (it.userId == item.userId) it.withChecked(kind, nextChecked) else it
                    }
                    Uni.showSuccessToast(if (nextChecked) "已开启权限" else "已关闭权限")
                } else {
                    Uni.showFailToast(response.responseMsg("修改失败"))
                }
            }.onFailure { e ->
                logger.error("[BookManagePermissionTipPage] toggle error", e.message ?: "")
                Uni.showFailToast("网络异常")
            }
            Uni.hideLoading()
            isOperating = false
        }
    }

    fun onRightClick() {
        // The method exits while the button is hidden, or while the 200 ms lock from an earlier
        // tap is still held.
        if (hideBtn || navigateLocked) return
        navigateLocked = true
        // The nanoTime suffix makes pageStateKey differ on every navigation.
        onNavigate(
            ROUTE_BOOK_TIPS,
            mapOf(
                "index" to 0,
                "pageStateKey" to "permission_tips_${System.nanoTime()}"
            )
        )
        // Debounce repeated taps on the nav bar button
        scope.launch {
            delay(200L)
            navigateLocked = false
        }
    }

    // The effect is keyed on params, so new params cancel a running load and start another. The
    // flag is read from a nested params map when one exists: {"params": {"hideBtn": "true"}} and
    // {"hideBtn": 1} both give true.
    LaunchedEffect(params) {
        hideBtn = params.routeSource()["hideBtn"].asBoolean()
        loadData()
    }
    // A load cancelled by leaving the page does not hide its own loading overlay.
    DisposableEffect(Unit) { HideLoadingOnDispose() }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(f0),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(f0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "设置到期提醒",
                onBackClick = onBack,
                rightText = if (hideBtn) "" else "查看提醒车辆",
                rightTextColor = colorResource(R.color.color_333333),
                rightTextFontSize = 14,
                onRightClick = ::onRightClick
            )
            ContactHeader(
                list = contactList,
                scrollState = headerScroll,
                cardBg = ff,
                dividerColor = dc
            )
            // The whole body scrolls vertically as one unit, so the kind labels and the switch
            // rows stay aligned. Only the contact columns scroll sideways.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(f0)
                    .verticalScroll(bodyScroll),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .width(LeftColumnWidth)
                        .background(f0),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    TipKind.entries.forEach { kind ->
                        TipLeftCell(
                            item = kind,
                            tipDate = tipDate.value(kind),
                            cardBg = ff,
                            dividerColor = dc,
                            textColor = c4,
                            onClick = { openSettingPicker(kind) }
                        )
                    }
                }
                // The switch images stop taking clicks while a load or a set or toggle request is
                // running.
                SwitchMatrix(
                    modifier = Modifier.weight(1f),
                    list = contactList,
                    scrollState = headerScroll,
                    cardBg = ff,
                    dividerColor = dc,
                    enabled = !isLoading && !isOperating,
                    onToggle = ::onToggle
                )
            }
        }
        // The picker hosts come after the Column in the Box, so they are drawn above the table.
        // Each one routes its confirm to onDateConfirm with its own kind.
        SelectSingle(
            controller = saleController,
            onConfirm = { result -> onDateConfirm(TipKind.Sale, result) }
        )
        SelectSingle(
            controller = annualController,
            onConfirm = { result -> onDateConfirm(TipKind.Annual, result) }
        )
        SelectSingle(
            controller = compulsoryController,
            onConfirm = { result -> onDateConfirm(TipKind.Compulsory, result) }
        )
        SelectSingle(
            controller = commercialController,
            onConfirm = { result -> onDateConfirm(TipKind.Commercial, result) }
        )
        SelectSingle(
            controller = procedureController,
            onConfirm = { result -> onDateConfirm(TipKind.Procedure, result) }
        )
    }
}

/**
 * The header starts with a blank corner as wide as the label column, then the contact cells in a
 * row that scrolls horizontally with the given state.
 */
@Composable
private fun ContactHeader(
    list: List<TipContactInfo>,
    scrollState: ScrollState,
    cardBg: Color,
    dividerColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .background(cardBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Spacer(
            modifier = Modifier
                .width(LeftColumnWidth)
                .height(HeaderHeight)
                .background(cardBg)
                .tipTableBorder(color = dividerColor, bottomEdge = true)
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .height(HeaderHeight)
                .horizontalScroll(scrollState)
                .background(cardBg)
                .tipTableBorder(color = dividerColor, bottomEdge = true),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            list.forEach { contact ->
                TipContactCell(contact = contact)
            }
        }
    }
}

@Composable
private fun TipContactCell(contact: TipContactInfo) {
    // Each cell is 65 dp tall inside the 70 dp header. Name and role are each cut to one line with
    // an ellipsis at the column width.
    Column(
        modifier = Modifier
            .width(ContactColumnWidth)
            .height(65.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MemberAvatar(
            url = contact.portrait,
            modifier = Modifier.size(34.dp)
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = contact.name,
            modifier = Modifier.width(ContactColumnWidth),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = contact.roleName,
            modifier = Modifier.width(ContactColumnWidth),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun TipLeftCell(
    item: TipKind,
    tipDate: Int,
    cardBg: Color,
    dividerColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(LeftColumnWidth)
            .height(RowHeight)
            .background(cardBg)
            .tipTableBorder(color = dividerColor, bottomEdge = true, rightEdge = true),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is a fixed prefix, then the kind's redText drawn in textColor, then the kind's
        // suffix.
        val text = buildAnnotatedString {
            append("接收")
            withStyle(style = SpanStyle(color = textColor)) {
                append(item.redText)
            }
            append(item.suffix)
        }
        Text(
            text = text,
            modifier = Modifier
                .width(95.dp)
                .padding(start = 0.dp, end = 0.dp, top = 15.dp, bottom = 5.dp),
            color = colorResource(R.color.color_454545),
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(14f).sp
        )
        // clip comes before clickable so the press indication stays inside the rounded corners.
        // The whole button calls onClick, which opens this kind's picker.
        Column(
            modifier = Modifier
                .width(SettingButtonWidth)
                .height(SettingButtonHeight)
                .clip(RoundedCornerShape(4.dp))
                .border(
                    width = 0.5.dp,
                    color = dividerColor,
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "设置提醒日期",
                    fontSize = displayService.getFontSize(11f).sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.color_000000)
                )
                Icon(
                    symbol = "\uEAB5",
                    iconSize = 12f,
                    iconColor = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(start = 5.dp)
                )
            }
            // This shows the count passed in from tipDate, so it changes only after a load or a
            // successful onDateConfirm.
            Text(
                text = "提前${tipDate}天提醒",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(10f).sp,
                lineHeight = displayService.getFontSize(12f).sp
            )
        }
    }
}

@Composable
private fun SwitchMatrix(
    modifier: Modifier,
    list: List<TipContactInfo>,
    scrollState: ScrollState,
    cardBg: Color,
    dividerColor: Color,
    enabled: Boolean,
    onToggle: (TipContactInfo, TipKind) -> Unit
) {
    Row(
        modifier = modifier.horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // There is one column per contact and one SwitchCell per kind, in entries order. That is
        // the same order the left labels use, so row i on both sides is the same kind.
        list.forEach { contact ->
            Column(
                modifier = Modifier.width(ContactColumnWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each cell's onChange captures this contact object. onToggle therefore computes
                // the new state from the list value at the time of the last composition.
                TipKind.entries.forEach { item ->
                    SwitchCell(
                        checked = contact.checked(item),
                        cardBg = cardBg,
                        dividerColor = dividerColor,
                        enabled = enabled,
                        onChange = { onToggle(contact, item) }
                    )
                }
            }
        }
    }
}

@Composable
private fun SwitchCell(
    checked: Boolean,
    cardBg: Color,
    dividerColor: Color,
    enabled: Boolean,
    onChange: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(ContactColumnWidth)
            .height(RowHeight)
            .background(cardBg)
            .tipTableBorder(color = dividerColor, bottomEdge = true),
        contentAlignment = Alignment.Center
    ) {
        // Only the image is clickable, not the whole cell, and with enabled false taps do nothing.
        // The drawable depends on checked alone, so it changes only when contactList is replaced.
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .size(37.5.dp, 22.5.dp)
                .clickable(
                    enabled = enabled,
                    onClick = onChange
                )
        )
    }
}

@Composable
private fun MemberAvatar(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // The placeholder is always drawn, and the thumbnail is layered on top only when the url
        // is not blank.
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        if (url.isNotBlank()) {
            ImageThumb(
                src = url,
                modifier = Modifier.fillMaxSize(),
                imageWidth = 31.dp,
                objectFit = ContentScale.Crop
            )
        }
    }
}

// Draws hairline grid lines along the bottom and/or right edge
private fun Modifier.tipTableBorder(
    color: Color,
    bottomEdge: Boolean = false,
    rightEdge: Boolean = false
): Modifier = drawBehind {
    // The lines are inset by half the stroke so they stay inside the bounds. At a density of 2,
    // 0.5 dp is 1 px and the bottom line is centred 0.5 px above the bottom.
    val stroke = 0.5.dp.toPx()
    if (bottomEdge) {
        drawLine(
            color = color,
            start = Offset(0f, size.height - stroke / 2),
            end = Offset(size.width, size.height - stroke / 2),
            strokeWidth = stroke
        )
    }
    if (rightEdge) {
        drawLine(
            color = color,
            start = Offset(size.width - stroke / 2, 0f),
            end = Offset(size.width - stroke / 2, size.height),
            strokeWidth = stroke
        )
    }
}

/**
 * A blank name falls back to nickname. The other fields are copied as they are.
 */
private fun BookServiceBookContact.toTipContactInfo(): TipContactInfo =
    TipContactInfo(
        userId = userId,
        name = name.ifBlank { nickname },
        portrait = portrait,
        roleName = roleName,
        isSalePeriod = isSalePeriod,
        isAnnualInspection = isAnnualInspection,
        isCompulsoryInsurance = isCompulsoryInsurance,
        isCommercialInsurance = isCommercialInsurance,
        isProcedureMat = isProcedureMat
    )

/**
 * Each key falls back to 3 when it is missing, null, or a string that is not a whole integer.
 * Numbers are truncated, so 7.9 gives 7.
 */
private fun Map<String, Any?>.toTipDateInfo(): TipDateInfo =
    TipDateInfo(
        sm = get("sm").asInt(3),
        nj = get("nj").asInt(3),
        jq = get("jq").asInt(3),
        sy = get("sy").asInt(3),
        sx = get("sx").asInt(3)
    )

// Route arguments may arrive wrapped in a nested "params" map
private fun Map<String, Any?>.routeSource(): Map<String, Any?> =
    get("params").asMap() ?: this

/**
 * code is preferred, with status as the fallback and 0 when neither parses. {"code": "x",
 * "status": 200} gives 200, and so does {"status": "200"}.
 */
private fun Map<String, Any?>.responseCode(): Int =
    get("code").asInt(get("status").asInt())

/**
 * A missing, null or blank msg yields the default text.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

/**
 * Maps are cast without checking their key types. A String is parsed as JSON, and invalid text
 * gives null instead of throwing.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested objects are converted recursively and JSONObject.NULL becomes null. Array
        // elements are copied raw through opt, so objects inside arrays stay JSONObject instances.
        val value = when (val raw = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> raw.toMap()
            is JSONArray -> buildList {
                for (i in 0 until raw.length()) {
                    add(raw.opt(i))
                }
            }
            else -> raw
        }
        map[key] = value
    }
    return map
}

private fun Any?.asString(defaultValue: String = ""): String =
    when {
        // null and JSONObject.NULL give the default. Every other value, whatever its type, becomes
        // its toString.
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number -> toString()
        this is Boolean -> toString()
        else -> toString()
    }

/**
 * Booleans map to 1 or 0. Strings must be whole integers, so "3.5" gives the default, while a
 * number is truncated.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

/**
 * This follows the same rules as asInt but produces a Long.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }

/**
 * Strings are trimmed and lower-cased, so " TRUE " is true, while other strings such as "yes" give
 * the default. Numbers are truncated first, so 0.5 counts as false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
