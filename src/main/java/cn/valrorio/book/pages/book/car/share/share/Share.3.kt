package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val shareLogger = Logger("SharePage")

// Share page: keeps the route state and page data in remembered state, loads
// books and stores in the background, and draws the nav bar and the lazy list.
@Composable
fun PagesTemplateCashbookCarShareShareSharePageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so new params rebuild the route state, and every state below keyed on it
    // starts over.
    val routeState = remember(params) { params.toShareRouteState() }
    // These hold the newest callbacks, so the effect and list items call the current lambdas
    // without restarting when a caller passes new ones.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val isExit = remember(routeState) { mutableStateOf(routeState.isExit) }
    val bill = remember(routeState) { mutableStateOf(routeState.bill) }
    val book = remember(routeState) { mutableStateOf(routeState.book) }
    val bookList = remember(routeState) { mutableStateOf(emptyList<ShareBookItem>()) }
    val storesList = remember(routeState) { mutableStateOf(emptyList<ShareStoreItem>()) }
    val colorF0F0F0 = colorResource(R.color.color_F0F0F0)
    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    val color111111 = colorResource(R.color.color_111111)
    val color333333 = colorResource(R.color.color_333333)
    val color606060 = colorResource(R.color.color_606060)
    val colorA9A9A9 = colorResource(R.color.color_A9A9A9)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)
    val color8B8B8B = colorResource(R.color.color_8B8B8B)

    // Invalid params show a toast and go back without loading anything.
    LaunchedEffect(routeState) {
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        listState.scrollToItem(0)
        isExit.value = routeState.isExit
        bill.value = routeState.bill
        book.value = routeState.book
        try {
            // Books and stores load one after the other; if either throws, neither list is set and
            // both stay empty.
            val fetchedBooks = withContext(Dispatchers.IO) { routeState.nextBooks() }
            val nextStores = withContext(Dispatchers.IO) { nextStores() }
            // Stores appear unchecked first, then are replaced once the checked ids come back; if
            // that sync throws, they stay unchecked.
            bookList.value = fetchedBooks
            storesList.value = nextStores
            val checkedIds = withContext(Dispatchers.IO) { routeState.syncIds(nextStores) }
            storesList.value = nextStores.map { it.copy(isChecked = checkedIds.contains(it.storeId)) }
        } catch (e: Exception) {
            // Only the message is logged; the page stays open with whatever was already set.
            shareLogger.error("[SharePage] loadData error", e.message)
        }
    }

    // Keyed on the boolean, so this runs only when the list turns empty or non-empty, not on each
    // re-map of check marks.
    LaunchedEffect(storesList.value.isNotEmpty()) {
        if (storesList.value.isNotEmpty()) {
            listState.scrollToItem(0)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorF0F0F0)) {
        NavBar(title = "发送至", onBack = latestOnBack.value)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).background(colorF0F0F0),
            state = listState,
        ) {
            shareListItems(
                isExit, bill, colorFFFFFF, color111111, color8B8B8B, colorDCDCDC, book, scope,
                latestOnBack, storesList, color606060, color333333, bookList, colorA9A9A9, latestOnNavigate,
            )
        }
    }
}
