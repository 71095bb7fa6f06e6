/*
 * Shows the current user's locally stored books and lets them pick one book as the store's binding
 * target, with a destination type of "my" or "common". On first composition, loadData works out
 * the store id and fetches the current binding from the server. It then reads books from the local
 * database, and buildBookItems turns them into rows that carry the bound book's selection and
 * type. Row clicks go through onSwitchClick or onTypeClick, which build a new list with exactly
 * one selected row and pass it to saveSelection. saveSelection updates the shared state at once
 * and posts the binding, using isSaving to ignore clicks until the request ends. The bottom
 * helpers turn loosely typed response maps into Int, Long, String and BindBookData, falling back
 * to defaults.
 */
package cn.valrorio.shop.pages.shop.manage.books

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Red used only for the hint sentence in the header.
 */
private val BooksRed = Color(0xFFC40000)

@Composable
fun ShopManageBooksPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageBooksPage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Stays 0 until loadData resolves it, and saveSelection refuses to post while it is not
    // positive.
    val storeId = remember { mutableStateOf(0L) }
    // The server's current binding; buildBookItems reads it to mark the selected row, and
    // saveSelection overwrites it on each save.
    val bindBook = remember { mutableStateOf(BindBookData()) }
    val bookList = remember { mutableStateOf<List<ShopManageBookItem>>(emptyList()) }
    // True while a bind request is in flight; it disables every toggle cell and makes
    // saveSelection return early.
    val isSaving = remember { mutableStateOf(false) }

    // The Unit key means this loads once per entry into composition; the remote binding is fetched
    // before local books so the rows are built with it.
    LaunchedEffect(Unit) { loadData(storeId, bindBook, logger, bookList) }
    DisposableEffect(Unit) { onDispose { } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(title = "客户同步账本", onBackClick = onBack)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
                .verticalScroll(scrollState)
        ) {
            BooksHeader()

            // Each row passes its index, so the handlers rebuild the whole list rather than
            // changing one item.
            bookList.value.forEachIndexed { index, item ->
                BookRow(
                    item = item,
                    enabled = !isSaving.value,
                    onSwitchClick = {
                        onSwitchClick(bookList, scope, isSaving, storeId, bindBook, logger, index)
                    },
                    onTypeClick = { type ->
                        onTypeClick(bookList, scope, isSaving, storeId, bindBook, logger, index, type)
                    }
                )
            }

            // Blank space below the last row so it can scroll clear of the screen bottom.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * Resolves the ids, fetches the binding, then loads local books. If the request throws or does not
 * return code 200, bindBook keeps its earlier value, and the local list is still built from that
 * value.
 */
private suspend fun loadData(
    storeId: MutableState<Long>,
    bindBook: MutableState<BindBookData>,
    logger: Logger,
    bookList: MutableState<List<ShopManageBookItem>>
) {
    val currentShop = shopService.getCurrentShop()
    // Uses the current shop's storeId when a current shop exists, otherwise the id stored by
    // shopService.
    storeId.value = currentShop?.storeId?.toLong() ?: shopService.getStoreId()
    val userId = userService.runtimeUserId

    // With no valid store or user, the page stays empty because local books are not loaded either.
    if (storeId.value <= 0L || userId <= 0L) return

    runCatching {
        httpManager.post<Map<String, Any?>>(
            "stores/get/bindBook?",
            mapOf("userId" to userId, "storeId" to storeId.value)
        )
    }.onSuccess { resp ->
        if (resp.responseCode() == 200) {
            // A 200 response without a usable "data" object resets the binding to a default
            // BindBookData, so no row matches a real id.
            bindBook.value = resp.mapValue("data").toBindBookData() ?: BindBookData()
        }
    }.onFailure { error ->
        logger.error("[Books] get bind book error", error.message.orEmpty())
    }

    loadLocalBooks(userId, bindBook, logger, bookList)
}

/**
 * Lists only the current user's books, excluding the overview book type. On a database error it
 * logs the error and leaves the previous list unchanged.
 */
private suspend fun loadLocalBooks(
    userId: Long,
    bindBook: MutableState<BindBookData>,
    logger: Logger,
    bookList: MutableState<List<ShopManageBookItem>>
) {
    runCatching {
        val books = dbManager.listBookEntities()
            .filter { it.userId == userId && it.bookType != "总览账本" }
        bookList.value = buildBookItems(books, bindBook.value)
    }.onFailure { error ->
        logger.error("[Books] load local books error", error.message.orEmpty())
    }
}

/**
 * Moves the selection to the clicked row and carries over the type of the previously bound row.
 * With A(selected, "common") and B, clicking B gives A(unselected, "") and B(selected, "common").
 * With no typed row, "my" is used. Clicking the already-selected row keeps it selected with the
 * same type, so this handler never turns the binding off.
 */
private fun onSwitchClick(
    bookList: MutableState<List<ShopManageBookItem>>,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    storeId: MutableState<Long>,
    bindBook: MutableState<BindBookData>,
    logger: Logger,
    index: Int
) {
    if (index !in bookList.value.indices) return
    val currentBooks = bookList.value
    // Read from the list before it is rebuilt, because the first map below blanks every type.
    val nextType = currentBooks.lastOrNull { it.type.isNotBlank() }?.type ?: "my"
    val selectedBooks = currentBooks.mapIndexed { itemIndex, item ->
        item.copy(
            selected = itemIndex == index,
            type = ""
        )
    }.mapIndexed { itemIndex, item ->
        if (itemIndex == index) item.copy(selected = true, type = nextType) else item
    }
    saveSelection(scope, isSaving, storeId, bookList, bindBook, logger, selectedBooks)
}

/**
 * Choosing a type also selects that row and clears every other row. Picking a type on an
 * unselected book therefore moves the binding to it.
 */
private fun onTypeClick(
    bookList: MutableState<List<ShopManageBookItem>>,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    storeId: MutableState<Long>,
    bindBook: MutableState<BindBookData>,
    logger: Logger,
    index: Int,
    type: String
) {
    if (index !in bookList.value.indices) return
    val selectedBooks = bookList.value.mapIndexed { itemIndex, item ->
        item.copy(
            selected = itemIndex == index,
            type = if (itemIndex == index) type else ""
        )
    }
    saveSelection(scope, isSaving, storeId, bookList, bindBook, logger, selectedBooks)
}

/**
 * Shows the new selection at once by writing bookList and bindBook before the request. Neither is
 * restored if the server rejects it or the request throws; only a toast reports the outcome.
 */
private fun saveSelection(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    storeId: MutableState<Long>,
    bookList: MutableState<List<ShopManageBookItem>>,
    bindBook: MutableState<BindBookData>,
    logger: Logger,
    list: List<ShopManageBookItem>
) {
    // A click that arrives while a save is pending is dropped without changing the list.
    if (isSaving.value) return
    val selected = list.firstOrNull { it.selected }
    // If no row is selected, this posts book id 0 with type "my".
    val startId = selected?.bookId ?: 0L
    val type = selected?.type?.takeIf { it.isNotBlank() } ?: "my"
    val userId = userService.runtimeUserId
    // Checked before any state changes, so a failed check leaves the shown list as it was.
    if (storeId.value <= 0L || userId <= 0L) {
        Uni.showFailToast("店铺信息异常，请返回重试")
        return
    }

    bookList.value = list
    bindBook.value = BindBookData(bookId = startId, bookName = selected?.name.orEmpty(), type = type)
    isSaving.value = true
    Uni.showLoading("请稍后")
    // The launch is tied to the page's composition scope. The shared state above has already been
    // updated synchronously.
    scope.launch {
        runCatching {
            httpManager.post<Map<String, Any?>>(
                "stores/bind/customerBook?",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId.value,
                    "bookId" to startId,
                    "type" to type
                )
            )
        }.onSuccess { resp ->
            if (resp.responseCode() == 200) {
                Uni.showSuccessToast("绑定成功")
            } else {
                Uni.showFailToast(resp.responseMsg("绑定失败"))
            }
        }.onFailure { error ->
            logger.error("[Books] save bind book error", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍候再试")
        }
        // Runs after either the success or the failure branch, so the loading dialog closes and
        // the toggles are re-enabled in both cases.
        Uni.hideLoading()
        isSaving.value = false
    }
}

/**
 * A 45dp bar with the hint text on the left and, on the right, column titles laid out to sit over
 * BookRow's toggle cells.
 */
@Composable
private fun BooksHeader() {
    val leftColor = colorResource(R.color.color_F0F0F0)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(leftColor),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the hint all the width left over after the fixed 171dp title block.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "您在推广此店铺车辆时，如果有留资客户将自动同步到指定位置",
                color = BooksRed,
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp
            )
        }
        HeaderSwitchColumns()
    }
}

@Composable
private fun HeaderSwitchColumns() {
    // The same 171dp width as the control block in BookRow, so each title sits over its toggle
    // column.
    Row(
        modifier = Modifier.width(171.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HeaderCell("同步开关")
        HeaderCell("同步到\n我的客户")
        HeaderCell("同步到\n公共客户")
    }
}

@Composable
private fun RowScope.HeaderCell(text: String) {
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(11f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = displayService.getFontSize(15f).sp
    )
}

/**
 * A 60dp white row with book info on the left and three equal toggle cells on the right. The 0.5dp
 * divider is drawn along the bottom edge in drawBehind instead of being added as a separate
 * element.
 */
@Composable
private fun BookRow(
    item: ShopManageBookItem,
    enabled: Boolean,
    onSwitchClick: () -> Unit,
    onTypeClick: (String) -> Unit
) {
    val line = colorResource(R.color.color_DCDCDC)
    val lineWidth = 0.5f

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .drawBehind {
                drawLine(
                    color = line,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = lineWidth.dp.toPx()
                )
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BookInfo(item)
        Row(
            modifier = Modifier
                .width(171.dp)
                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The switch image shows whether this row is the bound book; clicking it runs
            // onSwitchClick.
            ToggleCell(
                enabled = enabled,
                onClick = onSwitchClick,
                content = {
                    Image(
                        painter = painterResource(if (item.selected) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier.size(width = 38.dp, height = 23.dp)
                    )
                }
            )
            // Checked only when this row's type is "my", which buildBookItems and the click
            // handlers set only on the selected row.
            ToggleCell(
                enabled = enabled,
                onClick = { onTypeClick("my") },
                content = {
                    Image(
                        painter = painterResource(if (item.type == "my") R.drawable.toggle_check else R.drawable.toggle_bg),
                        contentDescription = null,
                        modifier = Modifier.size(22.5f.dp)
                    )
                }
            )
            ToggleCell(
                enabled = enabled,
                onClick = { onTypeClick("common") },
                content = {
                    Image(
                        painter = painterResource(if (item.type == "common") R.drawable.toggle_check else R.drawable.toggle_bg),
                        contentDescription = null,
                        modifier = Modifier.size(22.5f.dp)
                    )
                }
            )
        }
    }
}

/**
 * A fixed 175dp column; long names are cut to one line with an ellipsis.
 */
@Composable
private fun BookInfo(item: ShopManageBookItem) {
    Column(
        modifier = Modifier
            .padding(start = 15.dp)
            .height(60.dp)
            .width(175.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = item.name,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Rows with the manager flag or either of the two senior role labels show a badge image.
        // If roleImageRes returns null for such a row, nothing is shown under the name.
        if (item.managerRole || item.bookRole == "管理员" || item.bookRole == "合伙人") {
            roleImageRes(item)?.let { imageRes ->
                Image(
                    painter = painterResource(imageRes),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(width = 54.dp, height = 12.dp)
                )
            }
        } else {
            Text(
                text = item.roleName,
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * Makes an equal-width, full-height tap area around its content. Its clicks are disabled while a
 * save is pending.
 */
@Composable
private fun RowScope.ToggleCell(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Row(
        modifier = Modifier
            .weight(1f)
            .height(60.dp)
            .clickable(enabled = enabled, onClick = { onClick() }),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
    }
}

/**
 * Marks a book as selected when its id equals the bound id, and only that book gets the bound
 * type. The rows are then split into a stable partition, with the two senior roles first and
 * original order kept in each group. For example, [X(other), Y(senior), Z(other)] becomes [Y, X,
 * Z].
 */
private fun buildBookItems(books: List<BookEntity>, bindBook: BindBookData): List<ShopManageBookItem> {
    val bookList = books.map { book ->
        val selected = bindBook.bookId == book.bookId
        ShopManageBookItem(
            bookId = book.bookId,
            name = book.bookName,
            bookRole = book.bookRole,
            managerRole = book.managerRole == 1,
            roleName = book.roleName,
            selected = selected,
            type = if (selected) bindBook.type else ""
        )
    }
    val managerBooks = bookList.filter { it.bookRole == "管理员" || it.bookRole == "合伙人" }
    val otherBooks = bookList.filterNot { it.bookRole == "管理员" || it.bookRole == "合伙人" }
    return managerBooks + otherBooks
}

/**
 * Maps a role label to its badge. The partner label picks between two images by managerRole, and
 * unknown labels give null.
 */
private fun roleImageRes(book: ShopManageBookItem): Int? {
    return when {
        book.bookRole == "管理员" -> R.drawable.book_root
        book.bookRole == "合伙人" && book.managerRole -> R.drawable.book_manager
        book.bookRole == "合伙人" && !book.managerRole -> R.drawable.book_partner
        book.bookRole == "核心员工" -> R.drawable.book_core
        book.bookRole == "员工" -> R.drawable.book_member
        else -> null
    }
}

// Accepts a Map, a JSONObject or a JSON string.
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * LinkedHashMap keeps the JSON key order. Nested objects and arrays stay as JSONObject and
 * JSONArray; asMap converts them when they are read.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (key in keys()) {
        var value = opt(key)
        // JSONObject.NULL becomes Kotlin null, so the as-converters below fall back to their
        // defaults.
        if (value == JSONObject.NULL) {
            value = null
        }
        map[key] = value
    }
    return map
}

// Falls back to "status" when "code" is missing.
private fun Map<String, Any?>.responseCode(): Int {
    // If "code" is absent or not numeric, its default is the converted "status". For example,
    // {"status": 200} gives 200, and a map with neither key gives 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A missing, non-text or blank "msg" all give the default.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

/**
 * Missing or unconvertible fields become 0 or "", so a present but empty "data" object gives book
 * id 0.
 */
private fun Map<String, Any?>?.toBindBookData(): BindBookData? {
    if (this == null) return null
    return BindBookData(
        bookId = this["bookId"].asLong(),
        bookName = this["bookName"].asString(),
        type = this["type"].asString()
    )
}

/**
 * Floating values are truncated, so 200.9 gives 200. Strings are trimmed before parsing, so " 200
 * " gives 200, but "200.0" fails to parse and gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same conversion rules as asInt, producing Long: for example 3.7 gives 3 and " 42 " gives 42.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers and booleans use toString; maps, lists and other objects give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}
