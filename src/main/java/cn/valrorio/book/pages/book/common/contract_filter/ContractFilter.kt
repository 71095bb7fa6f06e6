/*
 * Builds a Compose screen where the user either picks one contact or toggles a set of linked
 * books, then returns the choice as a payload on a named event and closes. The shared page reads
 * the route params in a launched effect and unwraps a nested map if the params are wrapped in one.
 * It fills states for the title, event names, book id, car type and a prior filter. It then loads
 * linked books when the book service reports overview mode, and loads contacts after that.
 * Overview mode shows a toggle list with a confirm button; otherwise a searchable contact list is
 * filtered in memory by keyword. Loose values from maps, org.json objects or JSON strings pass
 * through the asMap, asString, asLong and asRecordList helpers, so malformed input becomes
 * defaults instead of exceptions.
 */
package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.BookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.services.BookServiceBookContact
import org.json.JSONArray
import org.json.JSONObject

// Composable entry points for the contract filter screen; each one forwards its arguments to the shared page.

private const val API_PERSONAL_AUTH_INFOS = "contract/get/personalAuthInfos"
private const val ROUTE_CAR_SYSTEM = "pages/common/carsystem/carsystem"

/**
 * Its defaults are the same as the shared page's, so leaving out an argument here behaves the same
 * as leaving it out there.
 */
@Composable
fun ContractFilter(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun ContractFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonContractFilterPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CommonContractFilterContractFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCommonContractFilterContractFilterPage(params, modifier, onBack, onNavigate)
}

@Composable
fun BookCommonContractFilterContractFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ContractFilter") }
    val listState = rememberLazyListState()
    // Handlers and the NavBar read these holders, not the raw parameters, so a caller passing new
    // lambdas is honoured without restarting the launched effect keyed on params.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    // Default title until the params are read; a blank or missing "title" keeps this text.
    val title = remember { mutableStateOf("筛选") }
    // Name of the event results are fired on. When it is blank, a pick still closes the page but
    // nothing is emitted.
    val event = remember { mutableStateOf("") }
    // A non-blank value shows the brand picker and is forwarded as the "event" parameter of the
    // car system route.
    val brandEvent = remember { mutableStateOf("") }
    // 0 means unresolved; the launched effect falls back to bookService when the params give no
    // positive id.
    val bookId = remember { mutableStateOf(0L) }

    val carTypeText = remember { mutableStateOf("私家车") }
    // The userId of the highlighted contact. It is seeded from the prior filter's usePerson and
    // set again on each pick.
    val curId = remember { mutableStateOf(0L) }

    // The prior filter decoded from the "param" entry; only its links (preselected books) and
    // usePerson.userId are read here.
    val param = remember { mutableStateOf(ContractFilterParam()) }
    // Chooses between the book toggle content and the contact search content. It is false until
    // the effect asks bookService.
    val isOverview = remember { mutableStateOf(false) }

    val keyword = remember { mutableStateOf("") }
    val books = remember { mutableStateOf(emptyList<ContractFilterBookOption>()) }
    val contactList = remember { mutableStateOf(emptyList<ContractFilterContact>()) }
    // Recomputed only when the keyword or the loaded list changes. For example, typing "Wang Li"
    // matches any contact whose normalized name, realname or phone contains "wangli".
    val filteredContacts = remember(keyword.value, contactList.value) {
        contactList.value.filterByKeyword(keyword.value)
    }

    // These local wrappers bind the page's states to the top-level handlers of the same names;
    // each inner call resolves to the top-level overload because the argument counts differ.
    fun onBrandPick() {
        onBrandPick(brandEvent, latestOnNavigate, carTypeText)
    }

    fun onBookTap(index: Int) {
        onBookTap(books, index)
    }

    fun onSure() {
        onSure(books, event, latestOnBack)
    }

    fun onSelectClick(contact: ContractFilterContact) {
        onSelectClick(curId, event, latestOnBack, contact)
    }

    // Keyed on params, so a new params map cancels the running load and starts over. The order
    // matters: param is decoded before curId reads its usePerson, and bookId is settled before
    // either loader runs.
    LaunchedEffect(params) {
        val payload = params.unwrapRouteParams()
        // Example: {"title": ""} and a missing title both end up as the default title.
        title.value = payload["title"].asString("筛选").ifBlank { "筛选" }
        // Older callers may pass "callbackId" instead of "event"; the latter wins whenever it is
        // non-blank.
        event.value = payload["event"].asString().ifBlank { payload["callbackId"].asString() }
        brandEvent.value = payload["brandEvent"].asString()
        bookId.value = payload["bookId"].asLong()
        carTypeText.value = payload["carType"].asString("私家车").ifBlank { "私家车" }

        // Any non-map "param" gives a default ContractFilterParam with userId 0 and no links. No
        // contact is highlighted then, because contacts with non-positive ids are dropped.
        param.value = payload["param"].toContractFilterParam()
        curId.value = param.value.usePerson.userId

        // First try the service's cached value on the current thread before the IO retry below.
        if (bookId.value <= 0L) {
            bookId.value = bookService.bookId
        }
        // Still no book id: resolve it off the main thread.
        if (bookId.value <= 0L) {
            bookId.value = withContext(Dispatchers.IO) { bookService.bookId }
        }

        // Set before loading, so the overview layout (brand row, confirm button) can appear with
        // an empty book list while links are still loading.
        isOverview.value = bookService.isOverview()
        if (isOverview.value) {
            // Books are fetched only in overview mode, but contacts are fetched in both modes,
            // after the books. A failure in either loader yields an empty list rather than ending
            // the effect.
            books.value = loadBookOptions(bookId.value, param.value.links, logger)
        }
        contactList.value = loadContractContacts(bookId.value, logger)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back lambda is read from the updated-state holder at each recomposition.
        NavBar(
            title = title.value,
            onBackClick = latestOnBack.value,
        )

        // Both branches take weight(1f), so the chosen content fills the height left below the
        // NavBar.
        if (isOverview.value) {
            ContractFilterOverviewContent(
                brandEvent = brandEvent.value,
                books = books.value,
                onBrandPick = ::onBrandPick,
                onBookTap = ::onBookTap,
                onSure = ::onSure,
                modifier = Modifier.weight(1f),
            )
        } else {
            ContractFilterPersonContent(
                keyword = keyword.value,
                onKeywordChange = { keyword.value = it },
                brandEvent = brandEvent.value,
                contacts = filteredContacts,
                curId = curId.value,
                listState = listState,
                onBrandPick = ::onBrandPick,
                onSelectClick = ::onSelectClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

internal fun defaultOnBack() {
}

internal fun defaultOnNavigate(path: String, params: Map<String, Any?>) {
}

private fun getPageMode(state: MutableState<String>): String = state.value

private fun getEventName(state: MutableState<String>): String = state.value

private fun getBrandEventName(state: MutableState<String>): String = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getCurrentId(state: MutableState<Long>): Long = state.value

private fun setCurrentId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getCarType(state: MutableState<String>): String = state.value

private fun getSelectedUserId(state: MutableState<Long>): Long = state.value

private fun setSelectedUserId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFilterParam(state: MutableState<ContractFilterParam>): ContractFilterParam = state.value

private fun getContacts(state: MutableState<List<ContractFilterContact>>): List<ContractFilterContact> = state.value

private fun getBookOptions(state: MutableState<List<ContractFilterBookOption>>): List<ContractFilterBookOption> =
    state.value

// Fires the payload on the page's result event, unless no event name was given.
private fun emitEvent(eventNameState: MutableState<String>, payload: Map<String, Any?>) {
    // A blank name means no event is fired; the callers still close the page afterwards.
    if (getEventName(eventNameState).isNotBlank()) {
        EventUtil.fireSticky(getEventName(eventNameState), payload)
    }
}

/**
 * Keeps list order and drops unselected books. Example: [A(1, selected), B(2), C(3, selected)]
 * gives [{bookId 1, name A}, {bookId 3, name C}]. No selection gives an empty list, which is still
 * emitted.
 */
private fun collectSelectedLinks(bookOptionsState: MutableState<List<ContractFilterBookOption>>): List<Map<String, Any?>> =
    getBookOptions(bookOptionsState).filter { it.selected }.map {
        mapOf("bookId" to it.bookId, "name" to it.name)
    }

/**
 * Emits before closing, so the event is fired while this page is still on screen. The back lambda
 * is read from its holder at tap time.
 */
private fun onSure(
    bookOptionsState: MutableState<List<ContractFilterBookOption>>,
    eventNameState: MutableState<String>,
    onBackState: State<() -> Unit>,
) {
    emitEvent(eventNameState, mapOf("links" to collectSelectedLinks(bookOptionsState)))
    onBackState.value.invoke()
}

// Toggles the selection of the book at the given index.
private fun onBookTap(bookOptionsState: MutableState<List<ContractFilterBookOption>>, index: Int) {
    // An out-of-range index is ignored. A new list is written rather than mutating the old one, so
    // the state change triggers recomposition. Example: tapping index 1 of [A(off), B(off)] gives
    // [A(off), B(on)].
    if (index >= 0 && index < getBookOptions(bookOptionsState).size) {
        setBookOptions(
            bookOptionsState,
            getBookOptions(bookOptionsState).mapIndexed { i, option ->
                if (i == index) option.copy(selected = !option.selected) else option
            },
        )
    }
}

/**
 * Selecting a contact updates the highlight, emits name, userId and portrait, and closes the page
 * in that order; the emitted name prefers realname over the fallback name.
 */
private fun onSelectClick(
    selectedUserIdState: MutableState<Long>,
    eventNameState: MutableState<String>,
    onBackState: State<() -> Unit>,
    contact: ContractFilterContact,
) {
    setSelectedUserId(selectedUserIdState, contact.userId)
    emitEvent(
        eventNameState,
        mapOf(
            "name" to contact.realname.ifBlank { contact.name },
            "userId" to contact.userId,
            "portrait" to contact.portrait,
        ),
    )
    onBackState.value.invoke()
}

/**
 * The route carries fixed level and layer values of 2, the brand event name, and the current car
 * type text.
 */
private fun onBrandPick(
    brandEventState: MutableState<String>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    carTypeState: MutableState<String>,
) {
    // The brand row is only shown when this name is non-blank, so this guard covers direct calls.
    if (getBrandEventName(brandEventState).isBlank()) {
        return
    }
    onNavigateState.value.invoke(
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "event" to getBrandEventName(brandEventState),
            "layer" to 2,
            "carType" to getCarType(carTypeState),
        ),
    )
}

/**
 * The stored keyword is normalized here. filterByKeyword normalizes again, so a raw or normalized
 * keyword matches the same contacts.
 */
internal fun onSearchTextChange(searchTextState: MutableState<String>, value: String) {
    searchTextState.value = value.normalizeSearchText()
}

/**
 * The inner column takes weight(1f) and ends in a weighted Spacer, which keeps the confirm button
 * pinned to the bottom however few books there are.
 */
@Composable
private fun ContractFilterOverviewContent(
    brandEvent: String,
    books: List<ContractFilterBookOption>,
    onBrandPick: () -> Unit,
    onBookTap: (Int) -> Unit,
    onSure: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            if (brandEvent.isNotBlank()) {
                ContractFilterBrandRow(onBrandPick)
            }
            // The header and the rows appear only when at least one valid linked book was loaded;
            // otherwise only the brand row (if any) and the button show.
            if (books.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_F0F0F0))
                        .padding(start = 15.dp, top = 7.5.dp, end = 0.dp, bottom = 7.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "总览账本已同步的账本",
                        color = colorResource(R.color.color_C40000),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
                // The position is captured so onBookTap toggles by index into the same list the
                // page holds.
                books.forEachIndexed { index, book ->
                    ContractFilterBookRow(
                        book,
                        { onBookTap(index) }
                    )
                }
            }
            Spacer(modifier = Modifier.weight(1f))
        }
        ContractFilterBottomButton(onSure)
    }
}

/**
 * Draws a fixed 45dp search bar row above a lazy list of contacts. Typing goes straight back to
 * the page's keyword state, which drives the filtered list passed in as contacts.
 */
@Composable
private fun ContractFilterPersonContent(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    brandEvent: String,
    contacts: List<ContractFilterContact>,
    curId: Long,
    listState: LazyListState,
    onBrandPick: () -> Unit,
    onSelectClick: (ContractFilterContact) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            //搜索
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, top = 5.dp, end = 0.dp, bottom = 5.dp),
                placeholder = "快速搜索",
                text = keyword,
                onTextChange = onKeywordChange,
            )

            //品牌车系
            if (brandEvent.isNotBlank()) {
                // The brand picker sits to the right of the search field and is composed only when
                // a brand event name exists.
                Row(
                    modifier = Modifier
                        .height(35.dp)
                        .clickable(
                            onClick = { onBrandPick() }
                        )
                        .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "品牌车系",
                        color = colorResource(R.color.color_454545),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )

                    Image(
                        painter = painterResource(R.drawable.book_down),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 3.dp)
                            .size(12.dp)
                    )
                }
            }

        }

        // listState is remembered by the page, so the scroll position is kept across
        // recompositions of this content.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState,
            horizontalAlignment = Alignment.Start,
        ) {
            // The lazy column's own scope is passed as both receiver and scope, so the items land
            // in this list.
            contractFilterPersonContentLazy(
                list = contacts,
                curId = curId,
                scope = this,
                onItemClick = onSelectClick,
            )
        }
    }
}

@Composable
private fun Text(
    title: String,
    onClick: () -> Unit,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        color = if (isSelected) colorResource(R.color.color_383838) else colorResource(R.color.color_929292),
        fontSize = getDisplayService().getFontSize(14f).sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(top = 10.dp, bottom = 10.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Draws a 10dp-high dashed horizontal rule at mid height with a bold label centred on it. The
 * label's white background hides the dashes behind the text.
 */
@Composable
fun LabLine(
    lineColor: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.height(10.dp)
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Only the stroke's dash effect is used: 6px drawn, then 6px skipped, in pixels rather
            // than dp.
            val stroke = Stroke(
                width = 0.5.dp.toPx(),             // 线宽
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(6f, 6f)           // 虚线、间隔长度
                )
            )

            drawLine(
                color = lineColor,
                start = Offset(0f, size.height / 2),
                end = Offset(size.width, size.height / 2),
                strokeWidth = 0.5.dp.toPx(),
                pathEffect = stroke.pathEffect
            )
        }

        // 文本移动到中间
        Text(
            text = "新添加的客户",
            color = colorResource(R.color.color_242424),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.Center)  // 关键：文本居中
                .background(Color.White)
                .padding(horizontal = 10.dp)  // 文本两侧留点空
        )
    }
}

/**
 * Adds one row per contact to the given scope. A row is highlighted when its userId equals curId.
 * Each click action is remembered per callback and contact, so the same action object is reused
 * across recompositions while neither changes.
 */
fun LazyListScope.contractFilterPersonContentLazy(
    list: List<ContractFilterContact>,
    curId: Long,
    scope: LazyListScope,
    onItemClick: (ContractFilterContact) -> Unit,
) {
    scope.apply {
        itemsIndexed(list, key = ::contentItemKey) { _, contact ->
            ContractFilterContactRow(contact, contact.userId == curId, remember(onItemClick, contact) { ContractFilterPersonSelectAction(onItemClick, contact) })
        }
    }
}

/**
 * Keys must be unique within the list. Adding the index keeps two entries with the same user and
 * name apart. Example: index 0, userId 42, name "Li" gives "0-42-Li". A row that moves to another
 * index after filtering gets a new key.
 */
private fun contentItemKey(index: Int, item: ContractFilterContact): Any {
    return "$index-${item.userId}-${item.name}"
}

@Composable
private fun ContractFilterBrandRow(
    onClick: () -> Unit
) {
    // Read during composition, because colorResource cannot be called inside the draw lambda.
    val lineColor = colorResource(R.color.color_DCDCDC)
    // A 52dp white row with hairlines on its top and bottom edges; a tap anywhere on it runs
    // onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .drawBehind {
                // Top and bottom divider lines
                val strokeWidth = 0.5.dp.toPx()
                drawLine(
                    color = lineColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = strokeWidth
                )
                drawLine(
                    color = lineColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = strokeWidth
                )
            }
            .clickable { onClick() },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "品牌车系",
            modifier = Modifier.padding(start = 25.dp),
            color = colorResource(R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The arrow drawable is rotated by -90 degrees.
        Image(
            painter = painterResource(R.drawable.arrow_black),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .width(11.dp)
                .height(8.dp)
                .rotate(-90f)
        )
    }
}

/**
 * Draws one selectable book row, with its label, toggle icon and a divider below it.
 */
@Composable
private fun ContractFilterBookRow(option: ContractFilterBookOption, onClick: () -> Unit) {
    // The whole row is clickable, so a tap on the name toggles the book just as a tap on the icon
    // does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.book),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(25.dp)
            )
            // Selected books get the red text colour; long names are cut with an ellipsis at
            // 230dp.
            Text(
                text = option.name,
                modifier = Modifier.widthIn(max = 230.dp),
                color = colorResource(
                    id = if (option.selected) R.color.color_C40000 else R.color.color_454545
                ),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The trailing icon swaps between the checked toggle and the empty toggle background to
        // match option.selected.
        Image(
            painter = painterResource(
                id = if (option.selected) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 25.dp)
                .size(20.dp)
        )
    }
    // The divider is emitted after the row, so it shows as a separate line when the caller stacks
    // rows in a Column.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}

// Composables that draw a single selectable contact row in the contract filter list,
// together with the avatar it shows.

@Composable
internal fun ContractFilterContactRow(
    contact: ContractFilterContact,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A selected row gets a grey background, red name text and a trailing check mark; an
    // unselected row is white with no icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 20.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ContractFilterAvatar(portrait = contact.portrait)
            // The real name from the auth lookup wins when present; otherwise the contact's own
            // name or nickname is shown.
            Text(
                text = contact.realname.ifBlank { contact.name },
                modifier = Modifier
                    .padding(start = 10.dp)
                    .widthIn(max = 220.dp),
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }

        if (selected) {
            Image(
                painter = painterResource(id = R.drawable.check),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 25.dp)
                    .size(20.dp)
            )
        }
    }

    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

@Composable
private fun ContractFilterAvatar(portrait: String) {
    // A 31dp frame image sits under a 28dp circular photo, which leaves a thin ring of the frame
    // visible.
    Box(
        modifier = Modifier.size(31.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(31.dp),
            contentScale = ContentScale.Fit
        )
        // A blank or whitespace-only portrait becomes a null model, so the fallback portrait is
        // shown without a request. Load errors and the loading state show the same drawable.
        AsyncImage(
            model = portrait.trim().ifBlank { null },
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape),
            placeholder = painterResource(id = R.drawable.portrait),
            error = painterResource(id = R.drawable.portrait),
            fallback = painterResource(id = R.drawable.portrait),
            contentScale = ContentScale.Crop
        )
    }
}

// Bottom bar with a top divider line and a red rounded confirm button,
// padded above the navigation bar.
@Composable
private fun ContractFilterBottomButton(onSure: () -> Unit) {
    val displayService = getDisplayService()
    val bottomSafeInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val buttonHeight = 42.dp
    val buttonTopSpace = 6.dp
    // Example with a 24dp navigation inset: bottom space and padding are both 24dp and the row is
    // 78dp tall, leaving 48dp above the padding for the 42dp button. With no inset: the row is
    // 74dp and the bottom padding is 10dp, leaving 58dp.
    val buttonBottomSpace = if (bottomSafeInset > 0.dp) bottomSafeInset else 20.dp
    val buttonTotalHeight = 54.dp + buttonBottomSpace
    val bottomSafeHeight = if (bottomSafeInset > 0.dp) bottomSafeInset else 10.dp
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .height(buttonTotalHeight)
            .drawBehind {
                // Drawn before the padding is applied, so the line spans the full width at the
                // row's top edge.
                drawLine(
                    color = lineColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .padding(start = 15.dp, top = buttonTopSpace, end = 15.dp, bottom = bottomSafeHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(id = R.color.color_C40000))
                .clickable { onSure() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "确定",
                color = colorResource(id = R.color.color_FFFFFF),
                fontSize = displayService.getFontSize(16F).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * A non-positive book id returns an empty list without showing the loading indicator. The
 * indicator is hidden on every path out of the try, including cancellation, which is rethrown so
 * the launched effect can stop.
 */
private suspend fun loadContractContacts(bookId: Long, logger: Logger): List<ContractFilterContact> {
  if (bookId <= 0L) return emptyList()
  return try {
    Uni.showLoading("加载中...")
    val contacts = withContext(Dispatchers.IO) {
      bookContactService.getContacts(bookId)
    }
    // Contacts with a non-positive userId are dropped here; names fall back to nicknames.
    val fallback = contacts
      .toContractFilterContacts()
    // Hidden before the real-name lookup, so that lookup runs without the indicator and never
    // shows the failure toast.
    Uni.hideLoading()
    attachRealname(fallback, logger)
  } catch (e: CancellationException) {
    Uni.hideLoading()
    throw e
  } catch (e: Exception) {
    Uni.hideLoading()
    logger.error("[ContractFilter] loadContacts failed", e.message ?: "")
    Uni.showFailToast("网络异常，请稍候再试")
    emptyList()
  }
}

/**
 * Posts every contact's userId in one request and reads the "data" entry of the response. On an
 * empty input, an empty or invalid response, or an error, the input list is returned unchanged.
 */
private suspend fun attachRealname(
  baseList: List<ContractFilterContact>,
  logger: Logger
): List<ContractFilterContact> {
  if (baseList.isEmpty()) return baseList
  return try {
    val resp = withContext(Dispatchers.IO) {
      val http = httpManager
      val payload = mapOf("userIds" to baseList.map { it.userId })
      http.post<Map<String, Any?>>("contract/get/personalAuthInfos", payload)
    }
    
    val authList: List<ContractPersonalAuthInfo> = resp["data"].toPersonalAuthList()

    // If the response repeats a userId, the later entry wins. Example: entries (7, "A") and (7,
    // "B") map 7 to "B".
    val nameMap: Map<Long, ContractPersonalAuthInfo> = authList.associateBy { it.userId }
    if (nameMap.isEmpty()) return baseList
    // Once any auth info comes back, a contact with no matching entry gets an empty realname and
    // keeps showing its fallback name.
    baseList.map { item ->
      item.copy(
        realname = nameMap[item.userId]?.name.orEmpty()
      )
    }
  } catch (e: Exception) {
    logger.error("[ContractFilter] attachRealname failed", e.message ?: "")
    baseList
  }
}

/**
 * Returns the linked books of bookId, marking as selected those whose id appears in the prior
 * filter's links. Links with a non-positive id or a blank trimmed name are skipped, and repeats of
 * an id keep the first occurrence. Example: links [(3, "X"), (3, "Y"), (0, "Z")] with prior link 3
 * give [(3, "X", selected)]. Errors yield an empty list.
 */
private suspend fun loadBookOptions(
  bookId: Long,
  selectedLinks: List<ContractFilterLink>,
  logger: Logger
): List<ContractFilterBookOption> {
  if (bookId <= 0L) return emptyList()
  val selectedIds = selectedLinks.map { it.bookId }.toSet()
  return try {
    val links = withContext(Dispatchers.IO) {
      bookService.getBookLinks(bookId)
    }
    links
      .mapNotNull { bookLink: BookService.BookServiceBookItem ->
        val linkBookId: Long = bookLink.bookId
        val linkBookName: String = bookLink.bookName.trim()
        if (linkBookId <= 0L || linkBookName.isBlank()) return@mapNotNull null
        ContractFilterBookOption(
          bookId = linkBookId,
          name = linkBookName,
          selected = linkBookId in selectedIds
        )
      }
      .distinctBy { bookOption -> bookOption.bookId }
  } catch (e: Exception) {
    logger.error("[ContractFilter] getBookLinks failed", e.message ?: "")
    emptyList<ContractFilterBookOption>()
  }
}

/**
 * Only entries with a positive userId are kept. The display name is the contact name, or the
 * nickname when the name is blank.
 */
private fun List<BookServiceBookContact>.toContractFilterContacts(): List<ContractFilterContact> = mapNotNull { item ->
    val userId = item.userId
    if (userId <= 0L) return@mapNotNull null
    ContractFilterContact(
        userId = userId,
        name = item.name.ifBlank { item.nickname },
        phone = item.phone,
        portrait = item.portrait,
    )
}

/**
 * A contact matches if its normalized name, realname or phone contains the normalized keyword. A
 * blank keyword returns this same list. Example: keyword "138 00" becomes "13800" and matches
 * phone "138 0013".
 */
private fun List<ContractFilterContact>.filterByKeyword(keyword: String): List<ContractFilterContact> {
    val text = keyword.normalizeSearchText()
    if (text.isBlank()) return this
    return filter { contact ->
        contact.name.normalizeSearchText().contains(text) ||
            contact.realname.normalizeSearchText().contains(text) ||
            contact.phone.normalizeSearchText().contains(text)
    }
}

/**
 * Kotlin's lowercase() is locale-independent. Only the plain space character is removed; tabs and
 * other whitespace stay.
 */
private fun String.normalizeSearchText(): String = lowercase().replace(" ", "")

/**
 * Decodes the prior filter from a map, JSONObject or JSON string. Anything else gives all
 * defaults. A missing brandInfo or usePerson yields empty strings and userId 0.
 */
private fun Any?.toContractFilterParam(): ContractFilterParam {
    val map = asMap() ?: return ContractFilterParam()
    val brand = map["brand"].asString("全部").ifBlank { "全部" }
    val brandInfo = map["brandInfo"].asMap()
    val usePerson = map["usePerson"].asMap()
    return ContractFilterParam(
        brand = brand,
        brandInfo = ContractFilterBrandInfo(
            brand = brandInfo?.get("brand").asString(""),
            carBrandId = brandInfo?.get("carBrandId").asString(""),
            carSeries = brandInfo?.get("carSeries").asString(""),
            carSeriesId = brandInfo?.get("carSeriesId").asString(""),
        ),
        usePerson = ContractFilterUsePerson(
            name = usePerson?.get("name").asString(""),
            userId = usePerson?.get("userId").asLong(0L),
        ),
        links = map["links"].toContractLinks(),
    )
}

/**
 * Each link needs a positive bookId and a name taken from "name" or, when that is blank,
 * "bookName". A bookId seen earlier is skipped. Example: [{bookId 5, name A}, {bookId 5, bookName
 * B}] gives only (5, A).
 */
private fun Any?.toContractLinks(): List<ContractFilterLink> {
    val ids = mutableSetOf<Long>()
    return asRecordList().mapNotNull { map ->
        val id = map["bookId"].asLong(0L)
        val name = map["name"].asString("").ifBlank { map["bookName"].asString("") }
        if (id > 0L && name.isNotBlank() && id !in ids) {
            ids += id
            ContractFilterLink(
                bookId = id,
                name = name,
            )
        } else {
            null
        }
    }
}

/**
 * Accepts a list, an array, a JSONArray or a JSON array string. A string that fails to parse gives
 * an empty list, and entries that are not maps or lack a positive userId are dropped.
 */
private fun Any?.toPersonalAuthList(): List<ContractPersonalAuthInfo> = when (this) {
    is List<*> -> mapNotNull { it.toPersonalAuthInfo() }
    is Array<*> -> mapNotNull { it.toPersonalAuthInfo() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toPersonalAuthInfo() }
    is String -> runCatching { JSONArray(this).toPersonalAuthList() }.getOrElse { emptyList() }
    else -> emptyList()
}

private fun Any?.toPersonalAuthInfo(): ContractPersonalAuthInfo? {
    val map = asMap() ?: return null
    val userId = map["userId"].asLong(0L)
    if (userId <= 0L) return null
    return ContractPersonalAuthInfo(
        userId = userId,
        name = map["name"].asString(""),
    )
}

// Route params may arrive wrapped in a nested "param" or "data" map.
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    val nestedParam = this["param"].asMap()
    val nestedData = this["data"].asMap()
    return when {
        // A map with any route key other than "param" is used as is, even if it also nests
        // "param" or "data".
        filterKeys { it != "param" }.hasContractRouteKeys() -> this
        // Nested maps are only consulted when the top level has no route keys besides "param".
        // Example: {param: {title: "X"}} yields {title: "X"}, and {data: {bookId: 5}} yields
        // {bookId: 5}.
        nestedParam?.hasContractRouteKeys() == true -> nestedParam
        nestedData?.hasContractRouteKeys() == true -> nestedData
        else -> this
    }
}

/**
 * "param" counts as a route key, so a nested map carrying only a filter param is still picked as
 * the payload.
 */
private fun Map<String, Any?>.hasContractRouteKeys(): Boolean =
    containsKey("title") ||
        containsKey("event") ||
        containsKey("callbackId") ||
        containsKey("brandEvent") ||
        containsKey("bookId") ||
        containsKey("carType") ||
        containsKey("param")

/**
 * Elements that do not convert to a map are skipped rather than failing the whole list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is Array<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
    is String -> runCatching { JSONArray(this).asRecordList() }.getOrElse { emptyList() }
    else -> emptyList()
}

/**
 * Map keys are turned into strings with toString, so a null key becomes "null". JSONObject values
 * are read with opt, so nested JSONObject, JSONArray and JSONObject.NULL values pass through for
 * the other helpers to convert. A string that is not a JSON object gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) ->
            key.toString() to value
        }

        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }
}

/**
 * Example: 12 gives "12", 1.5 gives "1.5", true gives "true". null, JSONObject.NULL, maps and
 * lists give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Example: 3.9 gives 3 by truncation, "42" gives 42, "4.2" gives the default, and true gives 1.
 * JSONObject.NULL and other types give the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun readCloseAction(state: State<(() -> Unit)?>): (() -> Unit)? = state.value

private fun readSelectAction(state: State<((String, Map<String, Any?>) -> Unit)?>): ((String, Map<String, Any?>) -> Unit)? = state.value

private fun setSearchKeyword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBrandText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBookText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTitleText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilterParam(state: MutableState<ContractFilterParam>, value: ContractFilterParam) {
    state.value = value
}

private fun setContactList(state: MutableState<List<ContractFilterContact>>, value: List<ContractFilterContact>) {
    state.value = value
}

private fun setBookOptions(state: MutableState<List<ContractFilterBookOption>>, value: List<ContractFilterBookOption>) {
    state.value = value
}
