/*
 * A Compose screen for searching, choosing, adding and deleting the loan companies of a book, plus
 * a wrapper and helpers for a lazy-list variant. The page keeps route state, book data, the typed
 * input, a search key, a loading flag, the fetched list, the current item and a result message in
 * remembered state. Its local suspend helpers call LoanCompanyApi, unwrap each response and update
 * that state. Choosing or adding an item emits a callback with the company's data and then goes
 * back. A LaunchedEffect keyed on the route query reloads everything whenever the query changes.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.Composable
import kotlin.collections.emptyMap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.ColorFilter
import cn.valrorio.book.services.BookCustomItem
import kotlin.collections.mapOf
import kotlin.Unit
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import java.util.Locale
import org.json.JSONObject

/**
 * Route query values are parsed into route state. Any result or failure message is shown in a
 * notice at the bottom of the scrolling column.
 */
@Composable
fun BookCarLoanCompanyLoanCompanyPage(
    routeQuery: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBackRequested: () -> Unit = {},
    onCallbackRequested: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Both handlers sit in state objects, and the suspend helpers read them through .value only
    // when they fire.
    val backHandler = rememberPlmLatestState(onBackRequested)
    val callbackHandler = rememberPlmLatestState(onCallbackRequested)
    // This is computed once per routeQuery and only seeds the states below. After that, the
    // LaunchedEffect further down overwrites routeState, bookData and input for each new query.
    val initialState = remember(routeQuery) { routeQuery.toLoanCompanyRouteState() }
    var routeState by remember { mutableStateOf(initialState) }
    var bookData by remember { mutableStateOf(initialState.book) }
    var input by remember { mutableStateOf("") }
    var searchKey by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<LoanCompanyItem>>(emptyList()) }
    var currentItem by remember { mutableStateOf<LoanCompanyItem?>(null) }
    var resultText by remember { mutableStateOf("") }

    // Clearing loading together with setting the message means every error path that reports
    // through here also hides the request indicator.
    fun showResult(text: String) {
        loading = false
        resultText = text
    }

    // The callback is sent only when the route carries a callback id that is non-blank after
    // trimming. Otherwise it is dropped, and the callers still go back afterwards.
    fun emitCallback(value: Map<String, Any?>) {
        val callbackId = routeState.callbackId.trim()
        if (callbackId.isNotBlank()) callbackHandler.value(callbackId, value)
    }

    // keyword defaults to searchKey as it is at call time. A failed response clears both the list
    // and the current item. With resetItem true the input is emptied. With false, the input is
    // refilled with a matched name, or left as typed when nothing matches.
    suspend fun loadList(keyword: String = searchKey, resetItem: Boolean = true) {
        loading = true
        val response = LoanCompanyApi.getLoanCompanyList(
            bookId = bookData.bookId,
            bookRole = bookData.bookRole,
            keyword = keyword,
            managerRole = bookData.managerRole,
        )
        val message = unwrapLoanCompanyResult(response)
        if (!message.ok) {
            items = emptyList()
            currentItem = null
            showResult(message.msg)
            return
        }
        val list = message.data
        items = list
        // The match is checked against the keyword argument, and only items whose type is 1 can
        // become currentItem.
        val matched = list.firstOrNull { it.name.trim() == keyword.trim() && it.type == 1 }
        currentItem = matched
        if (resetItem) {
            input = ""
        } else if (matched != null) {
            input = matched.name
        }
        // An empty list is not an error, but any server message that comes with it is still shown.
        if (list.isEmpty() && !message.message.isNullOrBlank()) showResult(message.message)
        loading = false
    }

    // The name is trimmed, and a blank name stops here without a request. On success, searchKey
    // takes the returned company's name, or the trimmed input when that name is null or blank. The
    // loan_company entry is put after the company's fields, so it replaces any entry of the same
    // key. The page then goes back.
    suspend fun addLoanCompany(name: String) {
        val cleanName = name.trim()
        if (cleanName.isBlank()) {
            showResult("请输入金融名字")
            return
        }
        loading = true
        val added = LoanCompanyApi.addLoanCompany(bookData.bookId, cleanName, bookData.managerRole)
        val result = unwrapLoanCompanyAddResult(added)
        if (result.ok) {
            val selected = result.loanCompany
            searchKey = selected?.name?.ifBlank { cleanName } ?: cleanName
            emitCallback(
                buildMap {
                    selected?.let { putAll(toLoanCompanyCallbackData(it)) }
                    put("loan_company", searchKey)
                }
            )
            backHandler.value()
        } else {
            showResult(result.message.ifBlank { "新增失败" })
        }
    }

    // isNullOrBlank on item?.id is also true for a null item, so the item!! below is reached only
    // with an item that has a non-blank id. After a successful delete, the list reloads for
    // searchKey while keeping the typed input.
    suspend fun deleteLoanCompany(item: LoanCompanyItem?) {
        if (item?.id.isNullOrBlank()) {
            showResult("请选择要删除的金融公司")
            return
        }
        loading = true
        val deleted = LoanCompanyApi.deleteLoanCompany(bookData.bookId, item!!.id, bookData.managerRole)
        val result = unwrapLoanCompanyDeleteResult(deleted)
        if (!result.ok) {
            showResult(result.message.ifBlank { "删除失败" })
            return
        }
        currentItem = null
        // The input is cleared only when it equals the deleted name exactly; text that differs
        // only in surrounding spaces stays.
        if (input == item.name) input = ""
        loadList(searchKey, resetItem = false)
    }

    // A null item means the typed text is used: blank text gets a prompt, and anything else goes
    // to addLoanCompany. For a real item, the list is emptied and the callback is sent. In the map
    // +, the right side wins on a duplicate key, so loan_company is always the item's name.
    suspend fun selectItem(item: LoanCompanyItem?) {
        if (item == null) {
            if (input.trim().isBlank()) {
                showResult("请输入内容")
                return
            }
            addLoanCompany(input)
            return
        }
        searchKey = item.name
        items = emptyList()
        emitCallback(toLoanCompanyCallbackData(item) + mapOf("loan_company" to item.name))
        backHandler.value()
    }

    // The effect restarts for each new routeQuery, which cancels a load still running from the
    // previous one. The route's name fills the input and is used as the keyword. A type-1 item
    // with exactly that trimmed name becomes the current item.
    LaunchedEffect(routeQuery) {
        val next = routeQuery.toLoanCompanyRouteState()
        routeState = next
        bookData = next.book
        input = next.name
        loadList(next.name, resetItem = false)
    }

    PlmBookScaffold(
        pageName = "地区（金融）",
        routeName = "book/car/loan_company",
        title = "金融管理",
        description = "金融管理",
        navAction = { LoanCompanyNavAction("金融管理", onBack = backHandler.value) },
    ) { modifier ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(plmBookPage)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Typing drops the current item, so the delete action has nothing to act on until a
            // later search matches again. Search uses the typed input but leaves searchKey, which
            // drives the highlight, unchanged.
            LoanCompanyTopInputBar(
                value = input,
                onValueChange = { next ->
                    input = next
                    currentItem = null
                    if (next.isBlank()) items = emptyList()
                },
                onSearch = {
                    scope.launch { loadList(input, resetItem = false) }
                },
            )

            if (loading) {
                Text(
                    text = "请求中",
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    color = plmBookMuted,
                    textAlign = TextAlign.Center,
                )
            }

            // A row is drawn as selected when its trimmed name equals the trimmed searchKey, not
            // the typed input.
            val emptyName = searchKey.trim()
            Column(modifier = Modifier.fillMaxWidth()) {
                items.forEachIndexed { index, item ->
                    LoanCompanyListItemRow(
                        name = item.name,
                        selected = emptyName == item.name.trim(),
                        onCommit = { scope.launch { selectItem(item) } },
                    )
                    // Dividers go only between rows, so none follows the last one.
                    if (index != items.lastIndex) PlmBookDivider(modifier = Modifier.padding(horizontal = 12.dp))
                }
            }

            // Committing from the empty content goes through selectItem(null), which adds the
            // typed text as a new company.
            LoanCompanyEmptyContent(
                empty = items.isEmpty(),
                onCommit = { scope.launch { selectItem(null) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
            )

            // An empty list offers adding the typed name. A non-empty list offers deleting
            // currentItem, which may be null and then only produces a prompt.
            if (items.isEmpty()) {
                LoanCompanyAddButton(
                    onAdd = { scope.launch { addLoanCompany(input) } },
                )
            } else {
                PlmBookGhostAction(
                    text = "删除当前选择",
                    modifier = Modifier
                        .padding(horizontal = 18.dp)
                        .padding(vertical = 18.dp),
                    onClick = { scope.launch { deleteLoanCompany(currentItem) } },
                )
            }

            // resultText is only ever set through showResult here, so a notice stays until a later
            // message replaces it.
            if (resultText.isNotBlank()) {
                PlmBookNotice(text = resultText, modifier = Modifier.padding(horizontal = 18.dp, vertical = 20.dp))
            }
        }
    }
}

/**
 * Same page with the default modifier.
 */
@Composable
fun LoanCompany(
    routeQuery: Map<String, Any?> = emptyMap(),
    onBackRequested: () -> Unit = {},
    onCallbackRequested: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarLoanCompanyLoanCompanyPage(
        routeQuery = routeQuery,
        onBackRequested = onBackRequested,
        onCallbackRequested = onCallbackRequested,
    )
}

/**
 * The click handler is rebuilt only when firstButtonVisible or data is a different state object.
 * params is not part of the remember key.
 */
@Composable
fun customNavAction(
    firstButtonVisible: MutableState<Boolean>,
    data: State<LoanCompanyBookData>,
    params: MutableState<LoanCompanyParams>,
) {

    val onClick = remember(firstButtonVisible, data) {
        customNavCallback(
            firstButtonVisible = firstButtonVisible,
            data = data,
            params = params
        )
    }
    LoanCompanyNavAction(
        text = "自定义",
        onClick = onClick,
    )
}

fun onNameChanged(state: MutableState<String>, value: String) {
    state.setLoanCompanyName(value)
}

/**
 * Row keys join id, itemName and index, so two entries with the same id and name still get
 * distinct keys. Choosing a row sets both selectedItem and editedItem to that item.
 */
fun LazyListScope.loanCompanyList(
    localItems: MutableState<List<LoanCompanyItem>>,
    selectedItem: MutableState<LoanCompanyItem?>,
    editedItem: MutableState<LoanCompanyItem>,
    unSelectedItem: State<LoanCompanyItem?>,
    data: MutableState<LoanCompanyBookData>,
    scope: CoroutineScope,
    params: MutableState<LoanCompanyParams>,
    logger: Logger,
) {
    val items = bookCarLoanCompanyItems(state = localItems)

    itemsIndexed(
        items = items,
        key = { index, item ->
            "${item.id}-${item.itemName}-${index}"
        },
        itemContent = { index, item ->
            BookCarLoanCompanyItem(
                index = index,
                item = item,
                onSelected = {
                    selectedItem.value = it
                    editedItem.value = it
                },
                unSelectedItem = unSelectedItem,
                editedItem = editedItem,
            )
        }
    )

    // The add button exists only when isEditShown allows it. Its handler is remembered against
    // scope, data, selectedItem, params and logger.
    if (isEditShown(data = data)) {
        item(key = "add-button") {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 75.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                val onClick = remember(
                    scope, data, selectedItem, params, logger
                ) {
                    addButtonCallback(
                        scope = scope,
                        logger = logger,
                        data = data,
                        localItems = localItems,
                        selectedItem = selectedItem,
                        params = params,
                    )
                }
                LoanCompanyAddButton(onClick = onClick)
            }
        }
    }

    // The bottom space is the last entry whether or not the add button is shown.
    item(key = "bottom-space") {
        bottomSpaceContent()
    }
}
