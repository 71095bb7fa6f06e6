package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarGetcar")

private suspend fun loadBookAndChannels(
    bookState: MutableState<GetcarBookData>,
    bookIdState: MutableState<Long>,
    carChannelNameState: MutableState<String>,
) {
    val currentBook = resolveGetcarBook(bookState.value)
    setBookState(bookState, currentBook)

    // Channels are loaded only for a resolved book with a positive id. The resolved book is stored
    // first either way.
    if (currentBook.bookId <= 0L) return

    val carChannelItems = withContext(Dispatchers.IO) {
        runCatching {
            bookItemsService.getCarChannelItems(currentBook.bookId, true)
        }.getOrElse { error ->
            logger.error("[Getcar] load car channel items failed", error.message ?: "")
            // A failed load continues with an empty list, so the re-sync below matches nothing
            // instead of aborting.
            emptyList()
        }
    }

    // Re-sync the selected channel with the loaded items: match by id first, then by trimmed name.
    val selectedBookId = getForm(bookIdState)
    // An id of 0 means no channel is selected, so there is nothing to re-sync.
    if (selectedBookId > 0L) {
        val channelItem = carChannelItems.firstOrNull { it.id == selectedBookId }
        if (channelItem != null) {
            // The loaded display name replaces whatever name the form held for this id.
            setForm(carChannelNameState, channelItem.displayName)
        } else {
            val channelName = getForm(carChannelNameState).trim()
            val channelItemByName = if (channelName.isBlank()) {
                null
            } else {
                carChannelItems.firstOrNull { it.displayName.trim() == channelName }
            }
            if (channelItemByName != null) {
                setForm(carChannelNameState, channelItemByName.displayName)
                setForm(bookIdState, channelItemByName.id)
            } else if (channelName.isBlank()) {
                setForm(carChannelNameState, "")
                setForm(bookIdState, 0L)
            }
        }
    }
}

private fun openCustomerDetail(
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookState: MutableState<GetcarBookData>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    customer: Map<String, Any?>,
) {
    navigateToChild(
        nameState, bookIdState, ownerCompanyInfoState, routeState,
        bookState, replyingFlagState, navigatorState,
        path = "pages/book/customer/create/create",
        params = mapOf("customer" to customer)
    )
}

private fun openBillDetail(
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookState: MutableState<GetcarBookData>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    bill: Map<String, Any?>,
) {
    navigateToChild(
        nameState, bookIdState, ownerCompanyInfoState, routeState,
        bookState, replyingFlagState, navigatorState,
        path = "pages/book/car/create/create",
        params = mapOf("title" to "修改车辆", "bill" to bill)
    )
}

private fun openCustomerSearch(
    bookState: MutableState<GetcarBookData>,
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    target: Map<String, Any?>,
) {
    // Missing or non-map entries are passed to the search as empty maps via orEmpty.
    val nestedCustomer = target["customer"].asGetcarMap()
    val nestedBill = target["bill"].asGetcarMap()

    navigateToChild(
        nameState, bookIdState, ownerCompanyInfoState, routeState,
        bookState, replyingFlagState, navigatorState,
        path = "pages/book/customer/search/search",
        params = mapOf(
            "book" to getForm(bookState).toRouteMap(),
            "count" to target["count"].asGetcarLong(),
            "createAuth" to target["createAuth"].asGetcarBoolean(),
            "customer" to nestedCustomer.orEmpty(),
            "bill" to nestedBill.orEmpty()
        )
    )
}

// Opens the existing customer or bill for a duplicate phone, otherwise falls back to the customer search.
private fun handleDuplicatePhone(
    bookState: MutableState<GetcarBookData>,
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    result: Map<String, Any?>,
    id: Long,
) {
    // Only id 1 tries to open an existing record. Any other id goes straight to the customer
    // search with the whole result.
    if (id == 1L) {
        val customer = result["customer"].asGetcarMap()
        if (!customer.isNullOrEmpty()) {
            val followPersonId = customer["followPersonId"].asGetcarLong()
            // Users outside the "管理员" role, without getCustomer and not the customer's follow
            // person, get a modal and stop here; they never fall through to the search.
            if (
                getForm(bookState).bookRole != "管理员" &&
                !getForm(bookState).getCustomer &&
                followPersonId != userService.runtimeUserId
            ) {
                Uni.showModal(
                    content = "您暂无权限查看该客户信息！如有需要请联系账本管理员把您设置成该客户的跟进人。",
                    showCancel = false,
                )
                return
            }

            openCustomerDetail(
                nameState, bookIdState, ownerCompanyInfoState, routeState,
                bookState, replyingFlagState, navigatorState, customer
            )
            return
        }

        // The bill is checked only when the customer map is missing or empty, so a customer always
        // takes precedence.
        val bill = result["bill"].asGetcarMap()
        if (!bill.isNullOrEmpty()) {
            openBillDetail(
                nameState, bookIdState, ownerCompanyInfoState, routeState,
                bookState, replyingFlagState, navigatorState, bill
            )
            return
        }
    }

    // Also reached when id is 1 but both the customer and bill maps are missing or empty.
    openCustomerSearch(
        bookState, nameState, bookIdState, ownerCompanyInfoState, routeState,
        replyingFlagState, navigatorState, result
    )
}
