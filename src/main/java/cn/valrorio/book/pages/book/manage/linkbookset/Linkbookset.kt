/*
 * Shows a screen where the user binds the current book to at most one bookset, chosen from the
 * user's own booksets and from finance booksets. On first composition it reads the book id from
 * the book service and posts to the link-get endpoint, which returns the bound bookset and the
 * finance booksets. It then posts to the bookset-list endpoint and merges both results into one
 * remembered list of items. Tapping a card's toggle asks for confirmation, flips the selection at
 * once, posts the new binding, and restores the old list if the request fails. Loose response
 * values pass through tolerant converters that accept maps, org.json values, JSON strings and
 * numbers.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Names ending in _API are posted to through the HTTP manager; names ending in _ROUTE are handed
 * to onNavigate.
 */
private const val GET_BOOKSETS_API = "finance/bookset/get"
private const val CREATE_BOOKSET_ROUTE = "pages/bookset/manage/create/create"
private const val SUBJECT_BIND_ROUTE = "pages/bookset/subjects/bind/bind"
private const val SAVE_LINK_BOOKSET_API = "finance/bookset/linkbookset"
private const val GET_LINK_BOOKSET_API = "finance/bookset/linkbookset/get"

/**
 * A book attached to a bookset. Only the first entry's name appears on a card, and toRouteMap
 * writes both fields back out.
 */
data class LinkbooksetBookRef(
    val bookId: Long,
    val bookName: String,
)

/**
 * Holds only the expiry date shown on finance cards; toFinanceRef stores an empty string when the
 * key is missing.
 */
data class LinkbooksetFinanceRef(
    val endTime: String,
)

/** 关联账套单项 */
data class LinkbooksetItem(
    val bsId: Long,
    val uid: Long,
    val name: String,
    val members: Int,
    val isFinance: Boolean,
    val selected: Boolean,
    val books: List<LinkbooksetBookRef>,
    val finance: LinkbooksetFinanceRef?,
    val raw: Map<String, Any?>,
)

/**
 * 选择关联连接账套页面
 */
@Composable
fun BookManageLinkbooksetPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The logger is remembered so recompositions reuse the same instance.
    val logger = remember { Logger("BookManageLinkbooksetPage") }
    val scope = rememberCoroutineScope()
    // Stays 0 until the effect below resolves a positive id. The callbacks read longValue only
    // when they run, so they get whatever value is set at that moment.
    val bookId = remember { mutableLongStateOf(0L) }
    // The only source the cards are drawn from. loadBooksets and saveSelection always replace it
    // with a new list, and each replacement triggers recomposition.
    val booksetList = remember { mutableStateOf<List<LinkbooksetItem>>(emptyList()) }

    // The Unit key makes this run once each time the page enters composition.
    LaunchedEffect(Unit) {
        // Arguments may come wrapped under "param". If that value cannot be turned into a map, the
        // whole params map is used in its place.
        val routeParams = asMap(params["param"]) ?: params
        // This fails only when "param" is present and decodes to an empty map. For example, "{}"
        // fails, while an unparseable "abc" falls back to params, which is not empty because it
        // holds "param", so it passes.
        if (params["param"] != null && routeParams.isEmpty()) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // The book id comes from the book service, not from params. A non-positive id means there
        // is no current book, so the page closes.
        val resolvedBookId = getBookService().getBookId()
        if (resolvedBookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        bookId.longValue = resolvedBookId
        // Runs inside the effect's coroutine, so leaving composition cancels the loading.
        loadBooksets(logger, booksetList, resolvedBookId)
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    LinkbooksetContent(
        list = booksetList.value,
        onBack = onBack,
        onCreate = {
            onNavigate(CREATE_BOOKSET_ROUTE, emptyMap())
        },
        onItemClick = { item ->
            onItemClick(scope, booksetList, logger, bookId, item)
        },
        onSubjectBind = { item ->
            onSubjectBind(onNavigate, bookId, item)
        },
    )
}

/**
 * Two requests run in sequence. The link request is required: if it does not return 200, the list
 * is cleared. The list request may fail, and then the finance booksets from the first response are
 * still shown.
 */
private suspend fun loadBooksets(
    logger: Logger,
    booksetList: MutableState<List<LinkbooksetItem>>,
    resolvedBookId: Long,
) {
    // Without a user or a book, the list is emptied without a request or a loading indicator.
    val userId = getUserService().getRuntimeUserId()
    if (userId <= 0L || resolvedBookId <= 0L) {
        booksetList.value = emptyList()
        return
    }

    // The indicator is shown before the try, so finally hides it on every path, including the
    // early return inside the try.
    Uni.showLoading()
    try {
        // The request runs on the IO dispatcher, and the code resumes on the caller's context, so
        // state writes happen there.
        val linkRes = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                GET_LINK_BOOKSET_API,
                mapOf(
                    "uid" to userId,
                    "bookId" to resolvedBookId,
                ),
            )
        }
        // responseCode reads "code" and falls back to "status".
        if (responseCode(linkRes) != 200) {
            Uni.showFailToast(responseMsg(linkRes, "获取数据失败"))
            booksetList.value = emptyList()
            return
        }

        val linkData = asMap(linkRes["data"])
        val linkedBookset = asMap(linkData?.get("bookset"))
        // A value of 0 means nothing is bound; toLinkbooksetItem never marks an item selected for
        // 0.
        val selectedBsId = asLong(linkedBookset?.get("bsId"), 0L)
        // finBooksets may arrive as a list, a JSONArray or a JSON string, and asBooksetMapList
        // accepts all three.
        val financeBooksets = asBooksetMapList(linkData?.get("finBooksets"))

        val booksetRes = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                GET_BOOKSETS_API,
                mapOf("uid" to userId),
            )
        }
        // A failed list request is not fatal; the personal part of the list is just empty.
        val booksetMaps = if (responseCode(booksetRes) == 200) {
            val booksetData = asMap(booksetRes["data"])
            asBooksetMapList(booksetData?.get("booksets"))
        } else {
            emptyList()
        }

        // Personal booksets come first and finance booksets after them; the cards are shown in
        // this order.
        val items = mutableListOf<LinkbooksetItem>()
        booksetMaps.forEach { bookset ->
            items.add(
                bookset.toLinkbooksetItem(
                    isFinance = false,
                    selectedBooksetId = selectedBsId,
                ),
            )
        }
        financeBooksets.forEach { bookset ->
            items.add(
                bookset.toLinkbooksetItem(
                    isFinance = true,
                    selectedBooksetId = selectedBsId,
                ),
            )
        }

        // Stores a read-only copy so later edits to the builder cannot reach the state.
        booksetList.value = items.toList()
    } catch (t: Throwable) {
        // Any throwable, including parse errors, ends with an empty list and the network toast.
        logger.error("[BookManageLinkbookset] init failed", t.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
        booksetList.value = emptyList()
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Handles three cases. A selected item asks to confirm unbinding (the finance wording warns that
 * the accountant stops receiving invoices) and then saves. An unselected item while another is
 * bound shows a notice without a cancel button and saves nothing. Otherwise it asks to confirm
 * binding and then saves.
 */
private fun onItemClick(
    scope: CoroutineScope,
    booksetList: MutableState<List<LinkbooksetItem>>,
    logger: Logger,
    bookId: MutableLongState,
    item: LinkbooksetItem,
) {
    if (item.selected) {
        val message = if (item.isFinance) {
            "确定关闭代账会计账套吗？关闭之后代账会计将无法接收当前账本发票等信息"
        } else {
            "确定解绑吗？"
        }
        showAlert(message) {
            saveSelection(scope, booksetList, logger, bookId, item)
        }
        return
    }

    // The item is not selected here, so any selected entry must be a different bookset.
    val hasOtherLinked = booksetList.value.any { it.selected }
    if (hasOtherLinked) {
        showAlert(
            "当前账本已绑定其他账套！因为一个账本只能绑定一个账套，请先关闭其他账套之后才能绑定此账套",
            showCancel = false,
        )
        return
    }

    showAlert("确定绑定吗？") {
        saveSelection(scope, booksetList, logger, bookId, item)
    }
}

/**
 * Sends the item's full field map and the current book id to the subject-binding page, with
 * bookRole as an empty string.
 */
private fun onSubjectBind(
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    bookId: MutableLongState,
    item: LinkbooksetItem,
) {
    onNavigate(
        SUBJECT_BIND_ROUTE,
        mapOf(
            "bookset" to item.toRouteMap(),
            "book" to mapOf(
                "bookId" to bookId.longValue,
                "bookRole" to "",
            ),
        ),
    )
}

/**
 * Updates the list first, then saves. Example: with A bound, tapping A sets isSelected false and
 * bsId 0, clears every card and posts an unbind. With nothing bound, tapping B marks only B and
 * posts B's bsId. Every non-matching item is cleared.
 */
private fun saveSelection(
    scope: CoroutineScope,
    booksetList: MutableState<List<LinkbooksetItem>>,
    logger: Logger,
    bookId: MutableLongState,
    item: LinkbooksetItem,
) {
    // Holds the list as it was before the toggle; it is restored if the save fails.
    val toggledList = booksetList.value
    val isSelected = !item.selected
    // A bsId of 0 in the request means unbind, and the success toast is chosen from it.
    val bsId = if (isSelected) item.bsId else 0L
    val optimisticList = toggledList.map { bookset ->
        if (bookset.bsId == item.bsId) {
            bookset.copy(selected = isSelected)
        } else {
            bookset.copy(selected = false)
        }
    }
    booksetList.value = optimisticList

    // Uses the page's remembered scope, so leaving the page cancels the request after the list has
    // already changed.
    scope.launch {
        Uni.showLoading()
        try {
            val res = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    SAVE_LINK_BOOKSET_API,
                    mapOf(
                        "bsId" to bsId,
                        "bookId" to bookId.longValue,
                    ),
                )
            }
            if (responseCode(res) == 200) {
                val msg = if (bsId == 0L) "解绑成功" else "绑定成功"
                Uni.showSuccessToast(msg)
            } else {
                // Restores the whole earlier list, which also brings back a previous binding that
                // was cleared.
                booksetList.value = toggledList
                Uni.showFailToast(responseMsg(res, "操作失败"))
            }
        } catch (t: Throwable) {
            logger.error("[BookManageLinkbookset] save failed", t.message ?: "")
            booksetList.value = toggledList
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Wraps the platform modal with fixed title and button texts. onConfirm runs only when the confirm
 * button is pressed; the default does nothing, which suits plain notices.
 */
private fun showAlert(
    content: String,
    showCancel: Boolean = true,
    onConfirm: () -> Unit = {},
) {
    Uni.showModal(
        title = "提示",
        content = content,
        showCancel = showCancel,
        cancelText = "取消",
        confirmText = "确定",
    ) { res ->
        if (res.confirm) onConfirm()
    }
}

/**
 * Draws only from its arguments and keeps no state; all actions go back to the page through the
 * callbacks.
 */
@Composable
private fun LinkbooksetContent(
    list: List<LinkbooksetItem>,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onItemClick: (LinkbooksetItem) -> Unit,
    onSubjectBind: (LinkbooksetItem) -> Unit,
) {
    val bgColor = colorResource(id = R.color.color_F0F0F0)

    Column(
        modifier = Modifier.fillMaxSize().background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The nav bar's right action and the empty-state text both call the same onCreate.
        NavBar(
            title = "选择绑定账套",
            rightText = "新建账套",
            rightTextEndPadding = 15.dp,
            onBackClick = onBack,
            onRightClick = onCreate,
        )

        if (list.isEmpty()) {
            EmptyBookset(onCreate)
        } else {
            // weight(1f) gives the list the height left below the nav bar.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).background(bgColor),
            ) {
                // The key includes selected, so a toggle gives the card a new identity instead of
                // updating it in place. Two items with the same bsId, kind and selection state
                // would produce duplicate keys, which LazyColumn rejects.
                items(
                    count = list.size,
                    key = { index -> list[index].let { "${it.bsId}_${it.isFinance}_${it.selected}" } },
                ) { index ->
                    val item = list[index]
                    LinkbooksetCard(
                        item = item,
                        onSwitchClick = { onItemClick(item) },
                        onSubjectBind = { onSubjectBind(item) },
                    )
                }
                // An empty trailing item. Its fixed key has one underscore, so it cannot match the
                // two-underscore keys of the cards.
                item(key = "bottom_space") {
                }
            }
        }
    }
}

/**
 * A fixed-height placeholder whose text is itself the tap target for creating a bookset.
 */
@Composable
private fun EmptyBookset(onCreate: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().height(220.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "暂无可绑定的账套",
            modifier = Modifier.padding(top = 100.dp).clickable { onCreate() },
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(15f).sp,
        )
    }
}

/** 单个账套卡片 */
@Composable
private fun LinkbooksetCard(
    item: LinkbooksetItem,
    onSwitchClick: () -> Unit,
    onSubjectBind: () -> Unit,
) {
    // Colours are resolved once each time the card is composed.
    val white = colorResource(id = R.color.color_FFFFFF)
    val color000 = colorResource(id = R.color.color_000000)
    val color333 = colorResource(id = R.color.color_333333)
    val colorA9 = colorResource(id = R.color.color_A9A9A9)
    val colorRed = colorResource(id = R.color.color_C40000)
    val colorDC = colorResource(id = R.color.color_DCDCDC)

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).background(white)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.padding(start = 15.dp).width(39.dp).height(24.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.bookset),
                    contentDescription = null,
                    modifier = Modifier.width(28.dp).height(18.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            Column(
                modifier = Modifier.padding(start = 6.dp, end = 15.dp).weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.name,
                    modifier = Modifier.fillMaxWidth(),
                    color = color000,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(16f).sp,
                    style = CompactBooksetTextStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // Only the first book's name is shown; a missing or blank name hides the whole
                // row.
                val bookName = item.books.firstOrNull()?.bookName?.takeIf { it.isNotBlank() }
                if (bookName != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.link),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Text(
                            text = bookName,
                            modifier = Modifier.padding(start = 4.dp).weight(1f),
                            color = colorA9,
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            lineHeight = getDisplayService().getFontSize(12f).sp,
                            style = CompactBooksetTextStyle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // Personal booksets show an owner or member badge and the member count; finance
                // booksets show their expiry date.
                if (!item.isFinance) {
                    // Ownership compares the bookset uid with the user id read during composition;
                    // later changes to that id are not observed.
                    val isRoot = item.uid == getUserService().getRuntimeUserId()
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(
                                id = if (isRoot) R.drawable.bookset_root else R.drawable.bookset_member,
                            ),
                            contentDescription = null,
                            modifier = Modifier.padding(end = 6.dp).width(63.dp).height(14.dp),
                            contentScale = ContentScale.Fit,
                        )

                        Box(
                            modifier = Modifier
                                .height(18.dp)
                                .border(1.dp, colorRed, RoundedCornerShape(4.dp))
                                .padding(horizontal = 3.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "${item.members}人",
                                color = colorRed,
                                fontSize = getDisplayService().getFontSize(11f).sp,
                                lineHeight = getDisplayService().getFontSize(11f).sp,
                                style = CompactBooksetTextStyle,
                            )
                        }
                    }
                } else {
                    // When finance data is missing, the label is shown with an empty date.
                    Text(
                        text = "有效期至：${item.finance?.endTime ?: ""}",
                        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                        color = colorA9,
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(12f).sp,
                        style = CompactBooksetTextStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The toggle image is the only tap target for binding and unbinding.
            Image(
                painter = painterResource(
                    id = if (item.selected) R.drawable.toggle2 else R.drawable.toggle1,
                ),
                contentDescription = null,
                modifier = Modifier.padding(end = 15.dp).width(33.dp).height(20.dp)
                    .clickable { onSwitchClick() },
                contentScale = ContentScale.Fit,
            )
        }

        // The subject-binding row appears only for a bound personal bookset.
        if (item.selected && !item.isFinance) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 60.dp, end = 15.dp),
                thickness = 0.5.dp,
                color = colorDC,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clickable { onSubjectBind() }
                    .padding(start = 60.dp, end = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "账本收支项目绑定会计科目",
                    color = color333,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    symbol = "\uEAC3",
                    iconSize = 14f,
                    iconColor = colorResource(id = R.color.color_606060),
                )
            }
        }
    }
}

/**
 * Each field has a fallback key. For example, {"booksetName":"A","userId":"7"} gives name "A" and
 * uid 7. Selection is decided by bsId alone, whatever isFinance is.
 */
private fun Map<String, Any?>.toLinkbooksetItem(
    isFinance: Boolean,
    selectedBooksetId: Long,
): LinkbooksetItem {
    val source = this
    val bsId = asLong(source["bsId"], 0L)
    val name = asString(source["name"], asString(source["booksetName"], ""))
    val uid = asLong(source["uid"], asLong(source["userId"], 0L))
    val members = asInt(source["members"], 0)
    val selected = selectedBooksetId > 0L && selectedBooksetId == bsId

    return LinkbooksetItem(
        bsId = bsId,
        uid = uid,
        name = name,
        members = members,
        isFinance = isFinance,
        selected = selected,
        books = asBooksetMapList(source["books"]).map { it.toBookRef() },
        finance = asMap(source["finance"])?.toFinanceRef(),
        raw = source,
    )
}

/**
 * bookName falls back to "name" and then to an empty string; bookId defaults to 0.
 */
private fun Map<String, Any?>.toBookRef(): LinkbooksetBookRef {
    return LinkbooksetBookRef(
        bookId = asLong(this["bookId"], 0L),
        bookName = asString(this["bookName"], asString(this["name"], "")),
    )
}

private fun Map<String, Any?>.toFinanceRef(): LinkbooksetFinanceRef {
    return LinkbooksetFinanceRef(
        endTime = asString(this["endTime"], ""),
    )
}

/**
 * Adding maps lets the right side win, so the normalized fields override same-named raw entries
 * while other raw keys stay. The name is written under both "name" and "booksetName", and
 * "finance" is null when absent.
 */
private fun LinkbooksetItem.toRouteMap(): Map<String, Any?> {
    val source = this
    return source.raw + mapOf(
        "bsId" to source.bsId,
        "uid" to source.uid,
        "name" to source.name,
        "booksetName" to source.name,
        "members" to source.members,
        "isFinance" to source.isFinance,
        "selected" to source.selected,
        "books" to source.books.map {
            mapOf(
                "bookId" to it.bookId,
                "bookName" to it.bookName,
            )
        },
        "finance" to source.finance?.let {
            mapOf("endTime" to it.endTime)
        },
    )
}

/**
 * Tries "code", then "status", then 0. A result of 0 never equals 200, so it counts as failure.
 * For example, {"status":"200"} gives 200 by parsing the string.
 */
private fun responseCode(res: Map<String, Any?>): Int {
    return asInt(res["code"], asInt(res["status"], 0))
}

/**
 * A missing or blank "msg" falls back to defaultMsg.
 */
private fun responseMsg(res: Map<String, Any?>, defaultMsg: String = "操作失败"): String {
    return asString(res["msg"], defaultMsg).ifBlank { defaultMsg }
}

/**
 * Elements that are not maps are dropped, and a malformed JSON string gives an empty list.
 */
private fun asBooksetMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> value.toListValue().mapNotNull { asMap(it) }
        is String -> try {
            JSONArray(value).toListValue().mapNotNull { asMap(it) }
        } catch (_: Throwable) {
            emptyList()
        }
        else -> emptyList()
    }
}

/**
 * Map keys are turned into strings with a template, so a null key becomes "null". JSONObject.NULL
 * gives null, and strings are parsed as JSON objects, giving null when parsing fails.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null -> null
        JSONObject.NULL -> null
        is Map<*, *> -> value.mapKeys { "${it.key}" }
        is JSONObject -> value.toMap()
        is String -> try {
            JSONObject(value).toMap()
        } catch (_: Throwable) {
            null
        }
        else -> null
    }
}

/**
 * Numbers are truncated (3.9 gives 3), strings are trimmed (" 12 " gives 12), and Booleans give 1
 * or 0 whatever the default is.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Number.toInt keeps only the low 32 bits of a Long, so 4294967297 becomes 1.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers use toString, so 5.0 gives "5.0"; maps, lists and other objects give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Converts the object recursively, so nested objects and arrays become Kotlin maps and lists and
 * JSON nulls become null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val source = this
    val result = mutableMapOf<String, Any?>()
    source.keys().forEach { key ->
        result[key] = toJsonValue(source.opt(key))
    }
    return result
}

/**
 * Walks the indexes 0 until length() and converts each element the same way as toMap.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val source = this
    val result = mutableListOf<Any?>()
    for (index in 0 until source.length()) {
        result.add(toJsonValue(source.opt(index)))
    }
    return result
}

/**
 * Only org.json containers and NULL are converted; strings, numbers and Booleans pass through
 * unchanged.
 */
private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * Drops the platform font padding so that a lineHeight equal to the font size fits the text
 * tightly.
 */
private val CompactBooksetTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
