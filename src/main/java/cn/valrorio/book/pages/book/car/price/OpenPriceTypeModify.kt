/*
 * Forwards a price-type change to modifyPriceType, passing the book state, bill state and page
 * cache key through unchanged along with the hall and modify-all choices.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState

private suspend fun openPriceTypeModify(
    bookState: MutableState<PriceBookData?>,
    billState: MutableState<PriceBillData>,
    pageCacheKey: String,
    isLoadedState: MutableState<Boolean>,
    isDirtyState: MutableState<Boolean>,
    isHall: Boolean,
    modifyAll: Boolean,
    priceType: Int,
) {
    // The loaded flag is passed as pendingSaveState and the dirty flag as hasChangesState, so the
    // names do not match across the call.
    modifyPriceType(
        bookState = bookState,
        billState = billState,
        cacheKey = pageCacheKey,
        pendingSaveState = isLoadedState,
        hasChangesState = isDirtyState,
        isHallPriceType = isHall,
        modifyAll = modifyAll,
        priceType = priceType,
    )
}
