/*
 * Persists the customer list's current filter selection into CustomerFilterStateStore, keyed by
 * the signed-in user's id, the current book's id and page kind 2, but only when the caller asks
 * for the filter to be preserved. Each filter field of the param state is copied into a
 * CustomerFilterSnapshot, with links and the follow person converted into their own snapshot
 * types.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterLinkSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterPersonSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.common.services.userService

internal suspend fun saveFilterState(
    preserveFilterState: Boolean,
    bookState: MutableState<FailBookInfo>,
    paramState: MutableState<FailParam>
) {
    // When preservation is off nothing is written, so any snapshot stored earlier is left as it
    // is.
    if (!preserveFilterState) return
    CustomerFilterStateStore.put(
        userId = userService.user.userId,
        bookId = bookState.value.bookId,
        pageKind = 2,
        snapshot = CustomerFilterSnapshot(
            types = paramState.value.types,
            levels = paramState.value.levels,
            customerSources = paramState.value.customerSources,
            links = paramState.value.links.map { CustomerFilterLinkSnapshot(bookId = it.bookId, name = it.name) },
            followPerson = paramState.value.followPerson,
            followPersonInfo = CustomerFilterPersonSnapshot(
                userId = paramState.value.followPersonInfo.userId,
                name = paramState.value.followPersonInfo.name,
                portrait = paramState.value.followPersonInfo.portrait
            ),
            dateType = paramState.value.dateType,
            startDate = paramState.value.startDate,
            endDate = paramState.value.endDate,
            search = paramState.value.search
        )
    )
}
