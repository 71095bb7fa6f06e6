package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BookCommonContractFilterContractFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ContractFilter") }
    val listState = rememberLazyListState()
    // Local functions read these wrappers, so a click that comes after recomposition calls the
    // newest onBack and onNavigate, not the ones from the first composition.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    val title = remember { mutableStateOf("筛选") }
    val event = remember { mutableStateOf("") }
    val brandEvent = remember { mutableStateOf("") }
    val bookId = remember { mutableStateOf(0L) }

    val carTypeText = remember { mutableStateOf("私家车") }
    val curId = remember { mutableStateOf(0L) }

    val param = remember { mutableStateOf(ContractFilterParam()) }
    val isOverview = remember { mutableStateOf(false) }

    val keyword = remember { mutableStateOf("") }
    val books = remember { mutableStateOf(emptyList<ContractFilterBookOption>()) }
    val contactList = remember { mutableStateOf(emptyList<ContractFilterContact>()) }
    // Filtering runs again only when the keyword or the loaded list changes, not on every
    // recomposition.
    val filteredContacts = remember(keyword.value, contactList.value) {
        filterByKeyword(contactList.value, keyword.value)
    }

    fun onBrandPick() {
        // The picker gets the opposite car type, so "私家车" sends "企业车" and the reverse.
        val next = if (carTypeText.value == "私家车") "企业车" else "私家车"
        BookDataService.setParam(brandEvent.value, "carType", next)
        latestOnNavigate.invoke("book/common/car_brand_picker", mapOf("event" to brandEvent.value))
    }

    // A new list is assigned so the state change triggers recomposition. An index outside books
    // throws.
    fun onBookTap(index: Int) {
        val current = books.value.toMutableList()
        val prev = current[index]
        current[index] = prev.copy(selected = !prev.selected)
        books.value = current
    }

    // Order matters: store the ids under event, fire the callback, then leave. No selection stores
    // "[]".
    fun onSure() {
        val selectedIds = books.value.filter { it.selected }.map { it.id }
        BookDataService.setNumber(event.value, JSON.toJSONString(selectedIds))
        BookDataService.bookCallBack(event.value)
        latestOnBack.invoke()
    }

    fun onSelectClick(contact: ContractFilterContact) {
        // curId is set before leaving, so the row stays highlighted until the page is gone.
        BookDataService.setParam(event.value, "calllback", contact)
        BookDataService.bookCallBack(event.value)
        curId.value = contact.id
        latestOnBack.invoke()
    }

    // Keyed on params, so a new params map cancels this load and starts it again.
    LaunchedEffect(params) {
        val payload = unwrapRouteParams(params)
        title.value = asString(payload["title"], "筛选").ifBlank { "筛选" }
        // A blank event falls back to callbackId.
        event.value = asString(payload["event"]).ifBlank { asString(payload["callbackId"]) }
        brandEvent.value = asString(payload["brandEvent"])
        bookId.value = asLong(payload["bookId"])
        carTypeText.value = asString(payload["carType"], "私家车").ifBlank { "私家车" }

        param.value = toContractFilterParam(payload["param"])
        curId.value = param.value.usePerson.userId

        // Zero or negative means no book id was passed.
        if (bookId.value <= 0L) {
            bookId.value = bookService.bookId
        }
        // Still no book id: resolve it off the main thread.
        if (bookId.value <= 0L) {
            bookId.value = withContext(Dispatchers.IO) { bookService.bookId }
        }

        isOverview.value = bookService.isOverview
        // Book options load only in overview mode. Contacts always load.
        if (isOverview.value) {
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
        NavBar(
            title = title.value,
            onBack = latestOnBack,
        )

        // isOverview starts false, so the person list shows until the load sets it.
        if (isOverview.value) {
            ContractFilterOverviewContent(
                brandName = brandEvent.value,
                books = books.value,
                onBrandClick = ::onBrandPick,
                onBookClick = ::onBookTap,
                onSure = ::onSure,
                modifier = Modifier.weight(1f),
            )
        } else {
            ContractFilterPersonContent(
                keyword = keyword.value,
                onKeywordChange = { keyword.value = it },
                brandName = brandEvent.value,
                contacts = filteredContacts,
                curId = curId.value,
                listState = listState,
                onBrandClick = ::onBrandPick,
                onSelectClick = ::onSelectClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
