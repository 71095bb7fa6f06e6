/*
 * Captures the success tab's current filter parameters as a CustomerFilterSnapshot and stores it
 * in CustomerFilterStateStore. The snapshot is keyed by the current user's id, the book's id and
 * the given tab type. Nested link, person and brand values are rebuilt as snapshot types, so the
 * stored value holds none of the screen's own parameter objects.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerFilterBrandSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterLinkSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterPersonSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterSnapshot
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.common.services.getUserService

// Stores the current filter selection per user, book and tab so it can be restored later.
internal fun saveSuccessFilterState(
    preserveFilterState: Boolean,
    filterStateTabType: Int,
    book: MutableState<SuccessBookInfo>,
    param: MutableState<SuccessParam>
) {
    // When preserving is off, the function returns before reading the user service or the store,
    // so nothing is written and any earlier snapshot for this key is left untouched.
    if (!preserveFilterState) {
        return
    }
    // Each field is read from param.value at call time, so the snapshot reflects the filters as
    // they stand when saving runs.
    CustomerFilterStateStore.put(
        userId = getUserService().user.userId,
        bookId = book.value.bookId,
        tabType = filterStateTabType,
        snapshot = CustomerFilterSnapshot(
            types = param.value.types,
            levels = param.value.levels,
            customerSources = param.value.customerSources,
            links = param.value.links.map { CustomerFilterLinkSnapshot(bookId = it.bookId, name = it.name) },
            followPerson = param.value.followPerson,
            followPersonInfo = CustomerFilterPersonSnapshot(
                userId = param.value.followPersonInfo.userId,
                name = param.value.followPersonInfo.name,
                portrait = param.value.followPersonInfo.portrait
            ),
            dateType = param.value.dateType,
            startDate = param.value.startDate,
            endDate = param.value.endDate,
            search = param.value.search,
            positive = param.value.positive,
            brand = param.value.brand,
            brandInfo = CustomerFilterBrandSnapshot(
                brand = param.value.brandInfo.brand,
                series = param.value.brandInfo.series,
                carBrandId = param.value.brandInfo.carBrandId,
                carSeries = param.value.brandInfo.carSeries,
                carSeriesId = param.value.brandInfo.carSeriesId
            ),
            getcarPersons = param.value.getcarPersons.map {
                // Each pickup person keeps only userId, name and portrait; an empty list gives an
                // empty snapshot list, and map keeps the original order.
                CustomerFilterPersonSnapshot(userId = it.userId, name = it.name, portrait = it.portrait)
            },
            salePersons = param.value.salePersons.map {
                // Sale persons are copied the same way, keeping only those three fields in their
                // original order.
                CustomerFilterPersonSnapshot(userId = it.userId, name = it.name, portrait = it.portrait)
            }
        )
    )
}
