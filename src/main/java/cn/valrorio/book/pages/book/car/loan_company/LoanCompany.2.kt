package cn.valrorio.book.pages.book.car.loan_company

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
import androidx.compose.runtime.Composable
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

@Composable
fun BookCarLoanCompanyLoanCompanyPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookCarLoanCompany") }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Both callbacks are read through updated state, so the lifecycle observer and click lambdas
    // always call the latest ones without restarting any effect.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val initialRoute = remember(params) { params.unwrapLoanCompanyRouteParams().toLoanCompanyRouteState() }
    var routeState by remember(params) { mutableStateOf(initialRoute) }
    var book by remember(params) { mutableStateOf(initialRoute.book) }
    var curItem by remember(params) { mutableStateOf(initialRoute.item) }
    var inputName by remember(params) { mutableStateOf("") }
    var customItems by remember { mutableStateOf<List<LoanCompanyItem>>(emptyList()) }
    var routeReady by remember { mutableStateOf(false) }
    // Set on ON_PAUSE; the first ON_RESUME after entering does not reload, only a resume that
    // follows a pause.
    val pendingFlag = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Fills the item list and the current selection from the book data.
    suspend fun ensureBookThenLoad() {
        customItems = book.item
        // A non-empty route item wins over the book's saved selection; e.g. route item "A" with
        // book.curItem "B" keeps "A".
        if (curItem.isEmpty()) curItem = book.curItem
        // The input box always mirrors the selection after a load.
        inputName = curItem
        logger.i("items loaded, count=${customItems.size}", "[ensureBookThenLoad]")
    }

    fun onSaveClick() {
        val name = inputName.trim()
        // Blank or whitespace-only input neither saves nor navigates back.
        if (name.isEmpty()) return
        // The trimmed name goes into the route state before leaving.
        routeState = routeState.copy(item = name)
        latestOnBack()
    }

    fun onAddClick() {
        val name = inputName.trim()
        if (name.isEmpty()) return
        scope.launch {
            logger.i("add item: $name", "[onAddClick]")
            curItem = name
            ensureBookThenLoad()
        }
    }

    fun showEdit(): Boolean = book.showEdit()

    // Resets all route-derived state whenever params change, then marks the route ready before
    // loading so later resumes may reload.
    LaunchedEffect(params) {
        routeState = initialRoute
        book = initialRoute.book
        curItem = initialRoute.item
        inputName = ""
        routeReady = true
        ensureBookThenLoad()
    }
    // Brings the selected row into view whenever the list or selection changes; no match gives -1
    // and no scroll.
    LaunchedEffect(customItems, curItem) {
        val idx = customItems.indexOfFirst { it.itemName == curItem }
        if (idx >= 0) listState.scrollToItem(idx)
    }
    // Keyed on routeReady, so the observer is removed and re-added when it flips.
    DisposableEffect(owner, routeReady) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                pendingFlag.value = true
            } else if (event == Lifecycle.Event.ON_RESUME && routeReady && pendingFlag.value) {
                // Reload once the page comes back after having been left.
                pendingFlag.value = false
                scope.launch { ensureBookThenLoad() }
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "车贷公司",
            onBackClick = latestOnBack,
            rightContent = {
                if (customItems.isNotEmpty()) {
                    BasicText(
                        text = "添加",
                        modifier = Modifier.clickable {
                            latestOnNavigate("carLoanCloseItemPage", mapOf("book" to book, "items" to customItems))
                        }
                    )
                }
            }
        )
        LoanCompanyTopInputBar(
            inputName = inputName,
            onInputChange = { inputName = it },
            onSaveClick = ::onSaveClick
        )
        // An empty list shows the empty content, which takes all remaining height.
        if (customItems.isEmpty()) {
            LoanCompanyEmptyContent(
                showEdit = showEdit(),
                onAddClick = ::onAddClick,
                modifier = Modifier.weight(1f)
            )
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
                state = listState
            ) {
                // A row click writes the selection and input before onSaveClick, which reads
                // inputName. Delete drops every item with that name, clears a deleted selection,
                // and persists the remaining list.
                items(customItems) { item ->
                    LoanCompanyItemRow(
                        item = item,
                        selected = item.itemName == curItem,
                        showEdit = showEdit(),
                        onClick = {
                            curItem = item.itemName
                            inputName = item.itemName
                            onSaveClick()
                        },
                        onDelete = {
                            customItems = customItems.filterNot { it.itemName == item.itemName }
                            if (curItem == item.itemName) curItem = ""
                            saveCfg(scope, logger, book, customItems, curItem, false, {}, {})
                        }
                    )
                }
            }
        }
    }
}
