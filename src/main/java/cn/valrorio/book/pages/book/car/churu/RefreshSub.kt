/*
 * Reloads the page in three sequential suspend steps. It calls refreshChuru, then derives the
 * order type from the history, then calls setInfo. All three share the caller's MutableState
 * holders, so each later step sees whatever an earlier one stored.
 */
package cn.valrorio.book.pages.book.car.churu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 刷新订阅
internal suspend fun refreshSub(
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    historyList: MutableState<List<ChuruOrder>>,
    flows: MutableState<List<ChuruFlow>>,
    isAppr: MutableState<Boolean>,
    hasResolvedInitType: MutableState<Boolean>,
    order: MutableState<ChuruOrder?>,
    scope: CoroutineScope,
    contacts: MutableState<List<ChuruPerson>>,
    uptDate: MutableState<Boolean>,
    contractPermissions: MutableState<List<String>>,
    getContract: MutableState<Boolean>,
    hasInitImgs: MutableState<Boolean>,
    imgList: MutableState<MutableList<UploadImageItem>>
) {
    refreshChuru(book, bill, historyList, flows, isAppr, hasResolvedInitType, false)
    // Runs after refreshChuru and is given the same historyList and hasResolvedInitType holders.
    // It can therefore read what that call left there.
    resolveOrderTypeByHistory(hasResolvedInitType, historyList, order)

    // Comes last because it is handed the order holder that the previous step may have just set.
    setInfo(
        scope, order, bill, contacts, uptDate,
        contractPermissions, getContract, hasInitImgs,
        imgList, book
    )
}
