/*
 * Opens the follow-person selector. It loads the candidate list and makes sure a route callback
 * key exists. It then gives the list and the current selection to the latest open-picker handler
 * and navigates to the contact selector page. Both the direct callback and the registered route
 * callback end in applyFollowPerson with the same shared state.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.core.utils.Logger

import kotlin.jvm.internal.Ref

internal suspend fun followPersonPicker(
    followPersonCallbackKey: String,
    logger: Logger,
    book: MutableState<SuccessBookInfo>,
    param: MutableState<SuccessParam>,
    listUiState: CustomerListUiState,
    requestReload: Ref.ObjectRef<(Boolean) -> Unit>,
    keyword: MutableState<String>,
    selectedList: MutableState<List<SuccessSelectedFilterItem>>,
    routeCallbacks: MutableMap<String, Pair<String, String>>,
    latestOpenFollowPerson: State<(List<SuccessPersonInfo>, SuccessPersonInfo?, (SuccessPersonInfo) -> Unit) -> Unit>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // Loaded first, so the same list feeds both the picker handler and the route's itemList.
    val list = loadFollowPersons(logger, book, param)
    // Without a given callback key, a new route callback is registered for the selection result.
    val route = followPersonCallbackKey.ifBlank {
        registerRouteCallback(routeCallbacks, "follow") { event ->
            applyFollowPerson(listUiState, requestReload, param, keyword, selectedList, event.toSuccessPersonInfoFromEvent())
        }
    }
    // Reading value at call time uses the newest handler, with the current followPersonInfo as the
    // preselected item.
    latestOpenFollowPerson.value.invoke(
        list,
        param.value.followPersonInfo,
        ApplyFollowPersonCallback(listUiState, requestReload, param, keyword, selectedList)
    )
    val routeParams = mapOf(
        "title" to "选择跟进人",
        "itemList" to list.map { it.toRouteMap() },
        "item" to param.value.followPersonInfo.toRouteMap(),
        "event" to route,
        "callbackId" to route,
        "bookId" to book.value.bookId,
        "showAll" to true
    )
    // "event" and "callbackId" both carry the resolved key, which ties the selector's result back
    // to the route callback.
    latestOnNavigate.value.invoke("pages/book/common/selector_contact/selector_contact", routeParams)
}
