/*
 * Applies a person chosen in a selector to the page state, then persists that state. It is a
 * suspend function that takes all of its state as holders and returns nothing. It runs three steps
 * in a fixed order: a name sync between book and person, marking the entry updated, and saving a
 * page snapshot under the route key.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson

suspend fun openSelectorSubscriptionUpdate(
    person: HechePerson,
    book: MutableState<HecheBookData>,
    heche: MutableState<HecheEntry>,
    isLoaded: MutableState<Boolean>,
    isUpt: MutableState<Boolean>,
    routeKey: String,
    routeState: MutableState<HecheRouteState>,
    date: MutableState<String>,
    owner: MutableState<HechePerson>,
    hecheIndex: MutableState<Int>,
    lastPayType: MutableState<String>,
    customItems: MutableState<List<HechePayTypeItem>>,
    showBalance: MutableState<Boolean>,
    autoFocusAllMoneyDone: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>,
    overviewTipMuteUntil: MutableLongState,
    itemIndex: MutableState<Int>,
    payTypeTarget: MutableState<String>,
    payTypeItemIndex: MutableState<Int>,
    pickerType: MutableState<String>,
    pickerItemIndex: MutableState<Int>
) {
    // The person is used only by this name sync and is not passed to the snapshot.
    syncPersonNameByBookRemark(book, person)
    markUpdated(heche, isLoaded, isUpt)
    // This runs last so the snapshot reads isLoaded and isUpt after markUpdated has run. Every
    // argument is named, so a reorder of the helper's parameters cannot swap holders of the same
    // type.
    savePageSnapshot(
        routeKey = routeKey,
        routeState = routeState,
        book = book,
        date = date,
        owner = owner,
        heche = heche,
        hecheIndex = hecheIndex,
        lastPayType = lastPayType,
        customItems = customItems,
        showBalance = showBalance,
        isLoaded = isLoaded,
        isUpt = isUpt,
        autoFocusAllMoneyDone = autoFocusAllMoneyDone,
        overviewAuthStore = overviewAuthStore,
        overviewTipMuteUntil = overviewTipMuteUntil,
        itemIndex = itemIndex,
        payTypeTarget = payTypeTarget,
        payTypeItemIndex = payTypeItemIndex,
        pickerType = pickerType,
        pickerItemIndex = pickerItemIndex
    )
}
