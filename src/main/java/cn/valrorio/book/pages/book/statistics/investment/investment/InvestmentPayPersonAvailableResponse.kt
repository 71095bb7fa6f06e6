/*
 * Builds the filter request body from the investment page's current state holders and posts it to
 * the investment records persons endpoint. It returns that endpoint's response map unchanged. The
 * function makes no changes to any of the state it receives.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal suspend fun investmentPayPersonAvailableResponse(
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>
): Map<String, Any?> {
    // The trailing null is passed by position. Kotlin accepts that only because every named
    // argument before it stays in its declared position, so reordering them would break the call.
    val body = requestBody(
        showMore = showMore,
        book = book,
        billType = billType,
        dateType = dateType,
        startDate = startDate,
        endDate = endDate,
        account = account,
        selectedPayTypeAccountId = selectedPayTypeAccountId,
        checked = checked,
        persons = persons,
        payPersons = payPersons,
        items = items,
        null
    )
    return httpManager.post("accountBook/get/investment/records/persons", body)
}
