/*
 * Saves the current customer filter conditions, but only when filter preservation is turned on.
 * The entry is keyed by the signed-in user's id, the current book id and a tab type. The function
 * reads the current MyParam and MyBookInfo values from the passed states. It copies each filter
 * field into a CustomerFilterSnapshot and hands that to CustomerFilterStateStore.put.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerFilterLinkSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterPersonSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.common.services.getUserService

/**
 * 需要保留筛选状态时，按用户、账本和标签类型保存当前筛选条件快照。
 */
internal suspend fun saveFilterState(
    preserveFilterState: Boolean,
    filterStateTabType: Int,
    bookDelegate: MutableState<MyBookInfo>,
    paramDelegate: MutableState<MyParam>
) {
    // When preserveFilterState is false, put is never called and the function returns without
    // touching the store.
    if (preserveFilterState) {
        // Every field is read from paramDelegate.value at the moment of this call. Each link is
        // reduced to its bookId and name. The follow person keeps only userId, name and portrait.
        CustomerFilterStateStore.put(
            userId = getUserService().user.userId,
            bookId = bookDelegate.value.bookId,
            tabType = filterStateTabType,
            snapshot = CustomerFilterSnapshot(
                types = paramDelegate.value.types,
                levels = paramDelegate.value.levels,
                customerSources = paramDelegate.value.customerSources,
                links = paramDelegate.value.links.map { CustomerFilterLinkSnapshot(it.bookId, it.name) },
                followPerson = paramDelegate.value.followPerson,
                followPersonInfo = CustomerFilterPersonSnapshot(
                    userId = paramDelegate.value.followPersonInfo.userId,
                    name = paramDelegate.value.followPersonInfo.name,
                    portrait = paramDelegate.value.followPersonInfo.portrait
                ),
                dateType = paramDelegate.value.dateType,
                startDate = paramDelegate.value.startDate,
                endDate = paramDelegate.value.endDate,
                search = paramDelegate.value.search
            )
        )
    }
}
