/*
 * Suspending wrapper that forwards all six state holders unchanged to
 * cashbookContractSelectContractsContractsPageRefreshData.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData

/**
 * Holders are passed rather than values, so the callee can update the page state in place; being
 * suspend, it must run in a coroutine.
 */
suspend fun refreshOnObserve(
    bookId: MutableState<Long>,
    billId: MutableState<Long>,
    contractType: MutableState<String>,
    contract: MutableState<ContractSelectItemData>,
    dataList: MutableState<List<ContractSelectItemData>>,
    listRenderVersion: MutableIntState,
) {
    cashbookContractSelectContractsContractsPageRefreshData(
        bookId = bookId,
        billId = billId,
        contractType = contractType,
        contract = contract,
        dataList = dataList,
        listRenderVersion = listRenderVersion,
    )
}
