package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the multi-contact picker for the "getcar" role. The in-process opener and the route get
 * the same title, options (from the condition) and current picks (from the page), and both report
 * back through onApplyPeople under the same label.
 */
private fun successOpenGetcarPicker(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    openContactMultiFromRoute: State<(String, List<SuccessPersonInfo>, List<SuccessPersonInfo>, (List<SuccessPersonInfo>) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    pageState: MutableState<SuccessParam>,
    conditionState: MutableState<SuccessCondition>,
    bookState: MutableState<SuccessBookInfo>,
    onApplyPeople: (String, List<SuccessPersonInfo>) -> Unit,
) {
    // A blank callbackId registers a fresh route callback for the picker result.
    val resolvedCallbackId = callbackId.ifBlank {
        // The route result arrives as a raw payload, so it is converted with toSuccessPersonList
        // before being applied. The direct callback below already receives typed people.
        successRegisterRouteCallback(callbackMap, "getcar") { target -> onApplyPeople("\u6536\u8f66\u4eba", target.toSuccessPersonList()) }
    }
    openContactMultiFromRoute.value.invoke(
        "\u9009\u62e9\u6536\u8f66\u4eba",
        conditionState.value.getcarPerson,
        pageState.value.getcarPersons,
    ) { target -> onApplyPeople("\u6536\u8f66\u4eba", target) }
    // The same id is sent as both "event" and "callbackId", and people lists are sent as maps via
    // toRouteMap.
    routeToPath.value.invoke(
        "pages/book/common/muti_contact/muti_contact",
        mapOf(
            "title" to "\u9009\u62e9\u6536\u8f66\u4eba",
            "itemList" to conditionState.value.getcarPerson.map { person -> person.toRouteMap() },
            "curList" to pageState.value.getcarPersons.map { person -> person.toRouteMap() },
            "event" to resolvedCallbackId,
            "callbackId" to resolvedCallbackId,
            "bookId" to bookState.value.bookId,
        ),
    )
}

/**
 * This mirrors the getcar picker, using the "sale" callback key and the page's sale fields.
 */
private fun successOpenSalesPicker(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    openContactMultiFromRoute: State<(String, List<SuccessPersonInfo>, List<SuccessPersonInfo>, (List<SuccessPersonInfo>) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    pageState: MutableState<SuccessParam>,
    conditionState: MutableState<SuccessCondition>,
    bookState: MutableState<SuccessBookInfo>,
    onApplyPeople: (String, List<SuccessPersonInfo>) -> Unit,
) {
    val resolvedCallbackId = callbackId.ifBlank {
        successRegisterRouteCallback(callbackMap, "sale") { target -> onApplyPeople("\u9500\u552e\u4eba", target.toSuccessPersonList()) }
    }
    openContactMultiFromRoute.value.invoke(
        "\u9009\u62e9\u9500\u552e\u4eba",
        conditionState.value.salePerson,
        pageState.value.salePersons,
    ) { target -> onApplyPeople("\u9500\u552e\u4eba", target) }
    routeToPath.value.invoke(
        "pages/book/common/muti_contact/muti_contact",
        mapOf(
            "title" to "\u9009\u62e9\u9500\u552e\u4eba",
            "itemList" to conditionState.value.salePerson.map { person -> person.toRouteMap() },
            "curList" to pageState.value.salePersons.map { person -> person.toRouteMap() },
            "event" to resolvedCallbackId,
            "callbackId" to resolvedCallbackId,
            "bookId" to bookState.value.bookId,
        ),
    )
}

private fun successOpenSortPicker(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    openSearchSelectorFromRoute: State<(List<String>, String, (String) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    pageState: MutableState<SuccessParam>,
    conditionState: MutableState<SuccessCondition>,
    onApplySort: (String) -> Unit,
) {
    // Falls back to the two sale-date orders when the condition offers no sort options.
    val options = conditionState.value.positive.ifEmpty {
        listOf("\u9500\u552e\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc", "\u9500\u552e\u65e5\u671f\u4ece\u8fdc\u5230\u8fd1")
    }
    val resolvedCallbackId = callbackId.ifBlank {
        // The route result is reduced to a single string with asString, while the direct path
        // hands onApplySort the value as is.
        successRegisterRouteCallback(callbackMap, "sort") { target -> onApplySort(target.asString()) }
    }
    // This uses the resolved options, so after the fallback both paths offer the same choices.
    openSearchSelectorFromRoute.value.invoke(options, pageState.value.positive, onApplySort)
    routeToPath.value.invoke(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "\u6392\u5e8f\u65b9\u5f0f",
            "list" to options,
            "value" to pageState.value.positive,
            "callbackId" to resolvedCallbackId,
        ),
    )
}

// Runs a screen action on the page's coroutine scope.
private fun successLaunch(
    scope: CoroutineScope,
    block: suspend CoroutineScope.() -> Unit,
) {
    scope.launch(block = block)
}

private fun successOpenFilter(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    pageState: MutableState<SuccessParam>,
    bookState: MutableState<SuccessBookInfo>,
    openSuccessFilterFromRoute: State<(SuccessFilterResultData, (SuccessFilterResultData) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    onApplyFilter: (SuccessFilterResultData) -> Unit,
) {
    Uni.hideKeyboard()
    val resolvedCallbackId = callbackId.ifBlank {
        successRegisterRouteCallback(callbackMap, "filter") { target -> onApplyFilter(target.toSuccessFilterResultData()) }
    }
    // The filter starts from the page's current four criteria and returns all of them together as
    // one result.
    openSuccessFilterFromRoute.value.invoke(
        SuccessFilterResultData(
            types = pageState.value.types,
            levels = pageState.value.levels,
            customerSources = pageState.value.customerSources,
            links = pageState.value.links,
        ),
        onApplyFilter,
    )
    routeToPath.value.invoke(
        "pages/book/common/customer_filter/customer_filter",
        mapOf(
            "title" to "\u7b5b\u9009",
            "types" to pageState.value.types,
            "levels" to pageState.value.levels,
            "customerSources" to pageState.value.customerSources,
            "links" to pageState.value.links.map { link -> link.toRouteMap() },
            "callbackId" to resolvedCallbackId,
            "bookId" to bookState.value.bookId,
            "showLinks" to (bookState.value.bookType == "\u603b\u89c8\u8d26\u672c"),
        ),
    )
}

private fun successUpdateSearchText(searchText: MutableState<String>, text: String) {
    searchText.value = text
}

@Composable
private fun LazyItemScope.SuccessEmptyItem(
    uiState: CustomerListUiState,
    loadingState: MutableState<Boolean>,
) {
    // The loading look shows only before the first load finishes. Once loadedOnce is true, later
    // reloads draw the cell as not loading.
    SuccessEmptyCell(loadingState.value && !uiState.loadedOnce)
}

private fun LazyListScope.successBottomSpace(content: @Composable LazyItemScope.() -> Unit) {
    // LazyList keys must be unique, so this item may be added only once per list.
    item(key = "bottom-space", content = content)
}

/**
 * Every customer row shares one content type whatever the item holds, so Compose can reuse any
 * row's slot for any other.
 */
private fun successItemContentType(item: CustomerListItem): Any = "customer_success_item"

@Composable
private fun LazyItemScope.SuccessCustomerItem(
    index: Int,
    item: CustomerListItem,
    uiState: CustomerListUiState,
    bookState: MutableState<SuccessBookInfo>,
    onShakeConsumed: (Int) -> Unit,
    onMoreClick: (CustomerListItem) -> Unit,
    onCustomerClick: (CustomerListItem) -> Unit,
) {
    // The click lambda is rebuilt only when item changes, so Item keeps the same instance across
    // recompositions.
    val onClick = remember(item) { { onCustomerClick(item) } }
    Item(
        "sold",
        item,
        bookRole = bookState.value.bookRole,
        selectedCustomerId = uiState.selectedCustomerId,
        shakeVersion = uiState.shakeVersion,
        consumedShakeVersion = uiState.consumedShakeVersion,
        shakeRunning = uiState.shakeRunning,
        navigationPressed = uiState.navigationPressedCustomerId == item.id,
        onShakeConsumed = onShakeConsumed,
        onMoreClick = onMoreClick,
        onClick = onClick,
    )
}
