/*
 * Lets the user pick which of their books to link to a bookset. The picks are either saved to the
 * server for an existing bookset or handed back to the caller. ManageLinkbookPage holds the
 * pickable and blocked lists as Compose state and reloads them through loadData whenever the route
 * data changes. It sends card taps to onItem and the bottom button to onSave, and these helpers
 * read the lists through getter lambdas and write them through setters. The loose converters at
 * the end turn route parameters and server replies into plain Kotlin values, whether they arrive
 * as maps, JSON objects, arrays or strings.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry composable for the page. params comes from the router and may carry its values either at
 * top level or under a nested "param" entry. onNavigate is used only to open the book creation
 * route.
 */
@Composable
fun ManageLinkbookPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ManageLinkbookPage") }
    // Tap and save requests run in this scope, so they are cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map yields new route data, and that in turn restarts the
    // loading effect below.
    val routeData = remember(params) { params.toLinkBookRouteData() }
    val customKeyboardSafeAreaBottom = customKeyboardSafeAreaBottom()

    // The pickable books. Only entries in this list can be selected, and onSave reads selections
    // from it.
    var bookList by remember { mutableStateOf<List<LinkBookItem>>(emptyList()) }
    // The books that are shown but blocked from selection, either because of their role or because
    // another bookset already links them.
    var unbookList by remember { mutableStateOf<List<LinkBookItem>>(emptyList()) }

    // Runs once per distinct route data. If the page is left while the request is in flight, the
    // effect is cancelled, and loadData rethrows the cancellation.
    LaunchedEffect(routeData) {
        loadData(logger, { bookList = it }, { unbookList = it }, routeData)
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    ManageLinkbookContent(
        bookList = bookList,
        unbookList = unbookList,
        isSave = routeData.isSave,
        safeAreaBottom = customKeyboardSafeAreaBottom,
        onBack = onBack,
        onCreateBook = { onNavigate(ROUTE_BOOK_CREATE, emptyMap()) },
        onItem = { book ->
            onItem(scope, { bookList }, { bookList = it }, routeData, logger, { unbookList = it }, book)
        },
        onSave = {
            onSave(routeData, onBack, scope, { bookList }, logger)
        }
    )
}

/**
 * Sets the selected flag on every entry with the given id and leaves the rest unchanged. An id
 * that is not in the list leaves the list as it was, apart from being a new copy.
 */
private fun updateBookSelected(
    bookList: () -> List<LinkBookItem>,
    setBookList: (List<LinkBookItem>) -> Unit,
    bookId: Long,
    selected: Boolean
) {
    // The list is rebuilt with a copied entry rather than changed in place, so Compose sees a new
    // state value and recomposes.
    setBookList(bookList().map { if (it.bookId == bookId) it.copy(selected = selected) else it })
}

/**
 * Fills both lists from the local book cache and the server's link records. It must be called from
 * a coroutine. On a non-200 reply or an exception, it shows a toast and leaves both lists as they
 * were.
 */
private suspend fun loadData(
    logger: Logger,
    setBookList: (List<LinkBookItem>) -> Unit,
    setUnbookList: (List<LinkBookItem>) -> Unit,
    routeData: LinkBookRouteData
) {
    val uid = getUserService().getRuntimeUserId()
    // A missing user (id zero or below) clears both lists without showing the loading indicator or
    // making any request.
    if (uid <= 0) {
        setBookList(emptyList())
        setUnbookList(emptyList())
        return
    }
    Uni.showLoading()
    // The finally block hides the loading indicator on every exit path, including the early return
    // after a failed reply.
    try {
        // Only cached books that belong to the current user are offered.
        val localBooks = getBookManagerService().books.filter { it.userId == uid }
        val bookIds = localBooks.map { it.bookId }
        // bsId is always sent as 0 here, and the book ids go as a JSON array string, for example
        // "[3,5]".
        val response = getHttpManager().post<Map<String, Any?>>(
            "finance/bookset/linkbooks/get",
            mapOf(
                "uid" to uid,
                "bsId" to 0,
                "bookIds" to JSONArray(bookIds).toString()
            )
        )
        if (response.responseCode() != 200) {
            Uni.showToast(response.responseMsg())
            return
        }
        // data may be a map, a JSON object or a JSON string. If it or its list entry is missing,
        // remoteList is empty, and every helper book becomes pickable.
        val data = response["data"].asMap()
        val remoteList = data?.get("list").asMapList().map { it.toLinkBookRemote() }
        val bookAllowed = ArrayList<LinkBookItem>()
        val bookDenied = ArrayList<LinkBookItem>()
        // Only admin/partner books not tied to another bookset can be picked
        localBooks.forEach { book ->
            var item = book.toLinkBookItem(remoteList)
            // In save mode, links to the bookset being edited are ignored, so books already linked
            // to it stay pickable. Example: with bsId 7, a remote record {bookId 3, bsId 7} leaves
            // book 3 pickable in save mode. In the other mode, the same record blocks book 3.
            val filterBooks = if (routeData.isSave) {
                remoteList.filter { it.bookId == item.bookId && it.bsId > 0 && it.bsId != routeData.bsId }
            } else {
                remoteList.filter { it.bookId == item.bookId && it.bsId > 0 }
            }
            // Only the two role values checked here allow linking. A book with any other role goes
            // to the blocked list, even if it has no link.
            val isHelper = item.bookRole == "管理员" || item.bookRole == "合伙人"
            if (filterBooks.isEmpty() && isHelper) {
                item = item.copy(
                    selected = if (routeData.isSave) {
                        // Save mode picks the initial selection in priority order. An existing
                        // link to this bookset wins first, then the ids passed in the route, then
                        // the current book. Example: with no link and route bookIds [5], only book
                        // 5 starts selected.
                        when {
                            remoteList.any { it.bookId == item.bookId && it.bsId == routeData.bsId } -> true
                            routeData.bookIds.isNotEmpty() -> routeData.bookIds.contains(item.bookId)
                            else -> getBookManagerService().getCurrentBookId() == item.bookId
                        }
                    } else {
                        // Outside save mode, only the ids the caller passed in start selected.
                        routeData.bookIds.contains(item.bookId)
                    }
                )
                bookAllowed.add(item)
            } else {
                bookDenied.add(item)
            }
        }
        setBookList(bookAllowed)
        setUnbookList(bookDenied)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops. Without this, the catch-all below would
        // turn it into a network error toast.
        throw error
    } catch (error: Throwable) {
        logger.error("[Linkbook] init failed", error.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Handles a tap on a pickable card. A selected book is deselected locally with no request. An
 * unselected book is selected only after the server confirms that it is not linked elsewhere.
 */
private fun onItem(
    scope: CoroutineScope,
    bookList: () -> List<LinkBookItem>,
    setBookList: (List<LinkBookItem>) -> Unit,
    routeData: LinkBookRouteData,
    logger: Logger,
    setUnbookList: (List<LinkBookItem>) -> Unit,
    book: LinkBookItem
) {
    // The selection state is looked up by id in the current list, not taken from the tapped item,
    // which may be a stale copy.
    val selected = bookList().firstOrNull { it.bookId == book.bookId }
    if (selected?.selected == true) {
        updateBookSelected(bookList, setBookList, book.bookId, false)
        return
    }
    // Each tap on an unselected book launches its own request.
    scope.launch {
        Uni.showLoading()
        try {
            // bsId is the edited bookset in save mode and 0 otherwise. A linked reply means the
            // book is tied to a different bookset.
            val response = getHttpManager().post<Map<String, Any?>>(
                "finance/bookset/ifLink",
                mapOf(
                    "uid" to getUserService().getRuntimeUserId(),
                    "bsId" to if (routeData.isSave) routeData.bsId else 0L,
                    "bookId" to book.bookId
                )
            )
            if (response.responseCode() != 200) {
                Uni.showToast(response.responseMsg())
                return@launch
            }
            val data = response["data"].asMap()
            // A missing or unparsable data or linked value reads as false, which selects the book.
            val linked = data?.get("linked").asBoolean()
            if (!linked) {
                updateBookSelected(bookList, setBookList, book.bookId, true)
                return@launch
            }
            // If the book turns out to be linked, the lists are reloaded after a one-second pause.
            // The reload then moves the book to the blocked list, because the server now reports
            // its link.
            Uni.showToast("此账本已关联账套")
            delay(1000)
            loadData(logger, setBookList, setUnbookList, routeData)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.error("[Linkbook] onItem failed", error.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Finishes the page. Outside save mode, it returns the selection locally. In save mode, it posts
 * the selection for the bookset and then updates the cached bookset.
 */
private fun onSave(
    routeData: LinkBookRouteData,
    onBack: () -> Unit,
    scope: CoroutineScope,
    bookList: () -> List<LinkBookItem>,
    logger: Logger
) {
    // Computed before any request, so the ids that are posted or stored are the ones selected at
    // the moment of the tap.
    val selectedIds = bookList().filter { it.selected }.map { it.bookId }
    if (!routeData.isSave) {
        // Stored as a comma-joined string, for example [3, 5] becomes "3,5". An empty selection
        // stores an empty string.
        StorageUtil.getInstance().put(SELECTED_BOOKSET_BOOKS_KEY, selectedIds.joinToString(","))
        // The event is sticky and uses the caller's event name, or the default name when that is
        // blank. It carries the ids as a List<Long>.
        EventUtil.fireSticky(
            routeData.eventName.ifBlank { SELECTED_BOOKSET_BOOKS_EVENT },
            mapOf("bookIds" to selectedIds)
        )
        onBack()
        return
    }
    // bsId has already fallen back to the current bookset id. Zero or below here means neither
    // source gave a bookset, so nothing is sent.
    if (routeData.bsId <= 0) {
        Uni.showToast("账套信息异常，请返回重试")
        return
    }
    scope.launch {
        Uni.showLoading()
        try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "finance/bookset/linkbook",
                mapOf(
                    "uid" to getUserService().getRuntimeUserId(),
                    "bsId" to routeData.bsId,
                    "bookIds" to JSONArray(selectedIds).toString()
                )
            )
            if (response.responseCode() != 200) {
                Uni.showToast(response.responseMsg())
                return@launch
            }
            // After a successful post, the cached bookset's book links are replaced with the books
            // selected in the list at that moment. That lets other pages see the new links without
            // reloading.
            val bookset = getBooksetManagerService().getBookset()
            bookset.books = bookList().filter { it.selected }.map {
                BookLink(bookId = it.bookId, bookName = it.bookName)
            }
            Uni.showToast("保存成功")
            // The one-second pause lets the success toast show before the page closes.
            delay(1000)
            onBack()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.error("[Linkbook] onSave failed", error.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Stateless layout of the page: a navigation bar, a scrolling list of pickable then blocked cards,
 * and a fixed save button over the list's bottom edge.
 */
@Composable
private fun ManageLinkbookContent(
    bookList: List<LinkBookItem>,
    unbookList: List<LinkBookItem>,
    isSave: Boolean,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onCreateBook: () -> Unit,
    onItem: (LinkBookItem) -> Unit,
    onSave: () -> Unit
) {
    val colorF0F0F0 = colorResource(id = R.color.color_F0F0F0)
    val colorFFFFFF = colorResource(id = R.color.color_FFFFFF)
    val colorDCDCDC = colorResource(id = R.color.color_DCDCDC)
    // With no reported safe area, the bar gets 20dp of extra height and the button gets 10dp of
    // bottom padding. Otherwise both use the safe area inset.
    val bottomSpace = if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    val buttonBottomPadding = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val listState = rememberLazyListState()
    val hasListedBooks = bookList.isNotEmpty() || unbookList.isNotEmpty()
    // Remembered, so the jump to the top below happens only the first time either list becomes
    // non-empty, not on later reloads.
    val initialListScrollApplied = remember { mutableStateOf(false) }

    // Keyed on whether any book is listed. The effect reruns only when that flips, and the flag
    // makes it act once.
    LaunchedEffect(hasListedBooks) {
        if (hasListedBooks && !initialListScrollApplied.value) {
            listState.scrollToItem(0)
            initialListScrollApplied.value = true
        }
    }

    // The outer Box lets the button bar be drawn over the bottom of the list instead of taking
    // space from it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorF0F0F0)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "选择绑定账本",
                onBackClick = onBack,
                rightButton = { RightCreateButton(onClick = onCreateBook) }
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorF0F0F0)
            ) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorF0F0F0)
                        .padding(horizontal = 15.dp)
                ) {
                    // The hint appears only when there is at least one pickable book.
                    if (bookList.isNotEmpty()) {
                        item(key = "tips") {
                            Text(
                                text = "请选择您要绑定的账本，选中后点击[保存设置]即可完成账套绑定",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 10.dp, bottom = 10.dp),
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = getDisplayService().getFontSize(13f).sp
                            )
                        }
                    }
                    // The key includes the selected flag, so toggling a book gives its card a new
                    // key. Compose then treats it as a new item, and its remembered interaction
                    // source is recreated.
                    items(
                        count = bookList.size,
                        key = { index -> "b_${bookList[index].bookId}_${bookList[index].selected}" },
                        contentType = { null }
                    ) { index ->
                        LinkBookCard(
                            item = bookList[index],
                            selectable = true,
                            onTap = onItem
                        )
                    }
                    if (unbookList.isNotEmpty()) {
                        item(key = "disabled_tips") {
                            SectionNotice(
                                text = "需要您是管理员/合伙人的账本才可以绑定账套",
                                top = 10.dp,
                                bottom = 20.dp
                            )
                        }
                    }
                    // Blocked cards get their own key prefix. That keeps their keys distinct from
                    // the pickable keys, and they receive a no-op tap handler.
                    items(
                        count = unbookList.size,
                        key = { index -> "u_${unbookList[index].bookId}" },
                        contentType = { null }
                    ) { index ->
                        LinkBookCard(
                            item = unbookList[index],
                            selectable = false,
                            onTap = {}
                        )
                    }
                    // The trailing spacer gives the last cards room to scroll out from under the
                    // overlaid button bar.
                    if (hasListedBooks) {
                        item(key = "bottom_space") {
                            Spacer(modifier = Modifier.height(80.dp))
                        }
                    }
                }
                // The bar's height is 54dp plus the bottom space. For example, with no safe area
                // it is 74dp: a 0.5dp divider, 5.5dp top padding, a 42dp button, 10dp bottom
                // padding, and the rest left blank.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(54.dp + bottomSpace)
                        .background(colorFFFFFF),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(colorDCDCDC)
                    )
                    Box(
                        modifier = Modifier
                            .padding(top = 5.5.dp, bottom = buttonBottomPadding)
                            .fillMaxWidth(0.92f)
                            .height(42.dp)
                            .clip(RoundedCornerShape(21.dp))
                            .background(colorResource(id = R.color.color_C40000))
                            .clickable(onClick = onSave),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label changes with the mode, but the handler is the same onSave,
                        // which branches on isSave itself.
                        Text(
                            text = if (isSave) "保存设置" else "确定",
                            color = colorResource(id = R.color.color_save_text),
                            fontSize = getDisplayService().getFontSize(18f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * The create button in the navigation bar. Tapping it only forwards to onClick.
 */
@Composable
private fun RightCreateButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                tightSides = CreateTightSides,
                edgeContentInset = 15.dp,
                onClick = onClick
            ),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = "新建账本",
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A centred small bold line in the accent colour, used for the blocked-books notice.
 */
@Composable
private fun SectionNotice(text: String, top: Dp, bottom: Dp) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = top, bottom = bottom),
        color = colorResource(id = R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(11f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * Draws one book card, with its name, an optional bookset line, and a role badge with a member
 * count. Tapping works only when selectable is true.
 */
@Composable
internal fun LinkBookCard(
    item: LinkBookItem,
    selectable: Boolean,
    onTap: (LinkBookItem) -> Unit
) {
    // The bookset line appears only when the item has a positive bookset id. The card then grows
    // from 65dp to 80dp to fit it.
    val hasBookset = (item.bookset?.bsId ?: 0L) > 0L
    val cardHeight = if (hasBookset) 80.dp else 65.dp
    val cardShape = RoundedCornerShape(7.5.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState()
    val defaultColor = colorResource(id = R.color.color_FFFFFF)
    // Background rules: a selectable selected card is transparent so the selection image behind it
    // shows; a pressed card uses the pressed colour; every other card is white. Disabled cards
    // never report a press, so blocked cards stay white.
    var backgroundColor = colorResource(id = R.color.color_pressed)
    if (selectable && item.selected) {
        backgroundColor = Color.Transparent
    } else if (!isPressed.value) {
        backgroundColor = defaultColor
    }
    Box(
        modifier = Modifier
            .padding(bottom = 10.dp)
            .fillMaxWidth()
            .height(cardHeight)
            .clip(cardShape)
    ) {
        // Drawn first inside the clipped Box, so the Row's transparent background shows this image
        // underneath.
        if (selectable && item.selected) {
            Image(
                painter = painterResource(id = R.drawable.xzbj),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        // indication is null because the press feedback comes from the background colour driven by
        // the same interaction source.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clip(cardShape)
                .background(backgroundColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = selectable
                ) { onTap(item) }
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(
                                id = if (item.bookType == "总览账本") R.drawable.book_overview else R.drawable.book
                            ),
                            contentDescription = null,
                            modifier = Modifier
                                .width(24.dp)
                                .height(15.dp),
                            contentScale = ContentScale.Fit
                        )
                        // The width fraction applies to the space left in the weighted row after
                        // the icon and padding. Longer names are ellipsized.
                        Text(
                            text = item.bookName,
                            modifier = Modifier
                                .padding(start = 7.5.dp)
                                .fillMaxWidth(BOOK_NAME_WIDTH_RATIO),
                            color = colorResource(id = R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Only pickable cards show the check toggle, and its image follows the
                    // selected flag.
                    if (selectable) {
                        Image(
                            painter = painterResource(
                                id = if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg
                            ),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .size(17.5.dp)
                        )
                    }
                }
                if (hasBookset) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.bookset_link),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            contentScale = ContentScale.Fit
                        )
                        Text(
                            text = item.bookset?.booksetName.orEmpty(),
                            modifier = Modifier
                                .padding(start = 7.5.dp)
                                .fillMaxWidth(BOOKSET_NAME_WIDTH_RATIO),
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(top = 2.5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Managers and the two helper roles get an image badge. Other roles show text,
                    // using roleName or falling back to bookRole when roleName is blank.
                    if (item.managerRole || item.bookRole == "管理员" || item.bookRole == "合伙人") {
                        Image(
                            painter = painterResource(id = roleImage(item)),
                            contentDescription = null,
                            modifier = Modifier
                                .width(63.dp)
                                .height(14.dp),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text(
                            text = item.roleName.ifBlank { item.bookRole },
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Box(
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .height(18.dp)
                            .border(
                                width = 1.5.dp,
                                color = colorResource(id = R.color.color_C40000),
                                shape = RoundedCornerShape(4.dp)
                            )
                            .padding(horizontal = 2.5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "${item.contactCount}人",
                            color = colorResource(id = R.color.color_C40000),
                            fontSize = getDisplayService().getFontSize(11f).sp,
                            lineHeight = getDisplayService().getFontSize(11f).sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds route data from router params. The values are read from a nested "param" entry when one
 * parses as a map, otherwise from the top level. Missing values become false, 0, an empty list or
 * an empty string.
 */
private fun Map<String, Any?>.toLinkBookRouteData(): LinkBookRouteData {
    val routeParam = this["param"].asMap() ?: this
    val bsId = routeParam["bsId"].asLong()
    return LinkBookRouteData(
        isSave = routeParam["isSave"].asBoolean(),
        bsId = if (bsId > 0L) bsId else getBooksetManagerService().getCurrentBsId(),
        bookIds = routeParam["bookIds"].asLongList(),
        eventName = routeParam["event"].asString()
    )
}

/**
 * Converts one server link record. Missing fields become 0 or an empty name, and a bsId of 0
 * counts as unlinked everywhere it is checked.
 */
private fun Map<String, Any?>.toLinkBookRemote(): LinkBookRemote {
    return LinkBookRemote(
        bookId = this["bookId"].asLong(),
        bsId = this["bsId"].asLong(),
        booksetName = this["booksetName"].asString()
    )
}

// The book's bookset is only shown when the server reports a link for it
private fun Book.toLinkBookItem(remoteList: List<LinkBookRemote>): LinkBookItem {
    // The item is built with selected false, and loadData decides the starting selection later.
    val bookset = if (remoteList.any { it.bookId == bookId && it.bsId > 0L }) this.bookset else null
    return LinkBookItem(
        userId = userId,
        bookId = bookId,
        bookName = bookName,
        bookType = bookType,
        bookRole = bookRole,
        roleName = roleName,
        managerRole = managerRole,
        contactCount = contactCount,
        selected = false,
        bookset = bookset
    )
}

/**
 * The order of the branches matters. A partner with managerRole gets the manager image before the
 * plain partner branch is reached. Any role not named here gets the member image.
 */
private fun roleImage(item: LinkBookItem): Int {
    return when {
        item.bookRole == "管理员" -> R.drawable.book_root
        item.bookRole == "合伙人" && item.managerRole -> R.drawable.book_manager
        item.bookRole == "合伙人" -> R.drawable.book_partner
        item.bookRole == "核心员工" -> R.drawable.book_core
        else -> R.drawable.book_member
    }
}

/**
 * Reads "code", then "status", and finally 0. A reply with neither counts as a failure, because
 * callers compare against 200.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Both a missing and a blank message fall back to the default text.
 */
private fun Map<String, Any?>.responseMsg(fallback: String = "操作失败"): String {
    return this["msg"].asString(fallback).ifBlank { fallback }
}

/**
 * Map keys are turned into strings with a template, so a null key becomes "null". A string is
 * parsed as a JSON object, and invalid JSON gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> "$key" to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that do not convert to a map are dropped. Anything that is not a list, array or
 * parsable JSON array string gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> runCatching {
            JSONArray(this).toListValue().mapNotNull { it.asMap() }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Keeps only positive ids in every form. Examples: "3, 5,abc,-1" gives [3, 5]; "[3,0]" gives [3];
 * the number 7 gives [7]; "[bad" gives an empty list.
 */
private fun Any?.asLongList(): List<Long> {
    return when (this) {
        is List<*> -> mapNotNull { it.asLong().takeIf { value -> value > 0L } }
        is JSONArray -> toListValue().mapNotNull { it.asLong().takeIf { value -> value > 0L } }
        is String -> {
            val value = trim()
            if (value.isBlank()) {
                emptyList()
            } else if (value.startsWith("[")) {
                runCatching {
                    JSONArray(value).toListValue().mapNotNull { it.asLong().takeIf { id -> id > 0L } }
                }.getOrDefault(emptyList())
            } else {
                // Tokens that are not plain integers, such as "3.5" or "abc", are skipped rather
                // than failing the whole list.
                value.split(",").mapNotNull { token -> token.trim().toLongOrNull()?.takeIf { it > 0L } }
            }
        }
        is Number -> listOf(this.toLong()).filter { it > 0L }
        else -> emptyList()
    }
}

/**
 * Numbers and booleans are written out, so 12 becomes "12". null and any other type return the
 * default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * A fractional number is truncated, so 3.9 becomes 3. A fractional string such as "3.9" fails to
 * parse and returns the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong but for Int. A Long beyond the Int range wraps when converted with toInt.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * A null or unknown type returns the default. Any string other than the three accepted words
 * returns false, not the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            // Trimmed and lower-cased first, so " TRUE " and "Yes" both count as true.
            when (trim().lowercase()) {
                "1", "true", "yes" -> true
                else -> false
            }
        }
        else -> default
    }
}

/**
 * Converts recursively to plain Kotlin maps and lists. A linked map keeps the order in which
 * keys() returns them.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = when (val value = opt(key)) {
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            // JSON nulls become Kotlin null, so later checks such as asLong fall back to their
            // defaults.
            JSONObject.NULL -> null
            else -> value
        }
    }
    return result
}

/**
 * The array counterpart of toMap, with the same recursive conversion and null handling for each
 * element.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = ArrayList<Any?>(length())
    for (index in 0 until length()) {
        result.add(
            when (val value = opt(index)) {
                is JSONObject -> value.toMap()
                is JSONArray -> value.toListValue()
                JSONObject.NULL -> null
                else -> value
            }
        )
    }
    return result
}

/**
 * Fractions of the row width left after the icon and padding, used for the bookset name and book
 * name texts.
 */
private const val BOOKSET_NAME_WIDTH_RATIO = 0.6933f
private const val BOOK_NAME_WIDTH_RATIO = 0.6533f
/**
 * The set of sides passed to pressEffectClickable for the create button.
 */
private val CreateTightSides = setOf(PressSide.Left)

/**
 * The route opened by the create button, with empty params.
 */
private const val ROUTE_BOOK_CREATE = "pages/book/manage/create/create"
/**
 * The storage key for the comma-joined ids saved outside save mode.
 */
private const val SELECTED_BOOKSET_BOOKS_KEY = "selected_bookset_books"
/**
 * The sticky event name used when the route gives no event name.
 */
private const val SELECTED_BOOKSET_BOOKS_EVENT = "bookset.create.selectedBooks"
