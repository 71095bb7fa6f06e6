package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readIntState(state: MutableIntState): Int = state.value
private fun readAuthFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOverviewFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setOverviewFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOverviewAuth(state: MutableState<Boolean>): Boolean = state.value
private fun setAuthFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readBook(state: MutableState<DetailsInvestmentBook>): DetailsInvestmentBook = state.value
fun readAccount(state: MutableState<DetailsInvestmentAccount>): DetailsInvestmentAccount = state.value
private fun readDetailList(state: MutableState<List<InvestmentUserStat>>): List<InvestmentUserStat> = state.value
private fun readRatioRows(state: MutableState<List<InvestmentRatioRow>>): List<InvestmentRatioRow> = state.value
private fun readAllMoney(state: MutableState<Double>): Double = state.value
private fun setAllMoney(state: MutableState<Double>, value: Double) { state.value = value }
private fun readShowInvestFlow(state: MutableState<Boolean>): Boolean = state.value
fun setShowInvestFlow(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readEventName(state: MutableState<String>): String = state.value

private fun currentTitle(state: MutableState<DetailsInvestmentAccount>): String {
    val account = readAccount(state)
    // Id 0 is the overall account and gets a fixed title; any other account uses its trimmed name,
    // or a generic word when the name is blank.
    return if (account.id == 0L) "总账户设置" else "${account.name.trim().ifBlank { "账户" }}账户"
}

private fun amountText(value: Double): String = formatAmount(value)

private fun checkOverviewAuth(isOverviewState: MutableState<Boolean>): Boolean {
    // Returns false after showing the toast, so callers must stop any change when the overview
    // book is open.
    if (readOverviewAuth(isOverviewState)) return true
    Uni.showToast("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    return false
}

internal fun unregisterAccountUpdateCallback(eventNameState: MutableState<String>) {
    // A blank name means nothing is registered; the name is cleared after EventUtil.off so a
    // second call does nothing.
    if (readEventName(eventNameState).isNotBlank()) {
        EventUtil.off(readEventName(eventNameState))
        setEventName(eventNameState, "")
    }
}

private fun emitEvent(name: String, data: Map<String, Any?>) {
    EventUtil.fire(name, data)
}

private fun emitReloadEvents(data: Map<String, Any?>) {
    emitEvent("investment-reload", data)
    emitEvent("investment-account", data)
}

private fun rebuildStatistics(
    allMoneyState: MutableState<Double>,
    ratioRowsState: MutableState<List<InvestmentRatioRow>>,
    detailList: List<InvestmentUserStat>
) {
    val allMoney = detailList.sumOf { it.money }
    // Only positive amounts form the ratio base, so a member with a loss or zero never gets a
    // share and cannot push the others past 100%.
    val positiveMoney = detailList.sumOf { stat -> if (stat.money > 0.0) stat.money else 0.0 }
    setAllMoney(allMoneyState, allMoney)
    // With no positive amount there is nothing to divide by, so the ratio rows are cleared while
    // the total, which may be negative, is still published.
    if (positiveMoney <= 0.0) {
        setRatioRows(ratioRowsState, emptyList())
        return
    }
    // Colors are handed out only to members with a positive amount
    var index = 0
    val rows = detailList.mapNotNull { stat ->
        if (stat.money <= 0.0) return@mapNotNull null
        val ratioRaw = stat.money / positiveMoney
        // Truncates, not rounds, to two decimals: a ratio of 0.123456 gives 1234 hundredths, so
        // 12.34; the shares can add up to a little under 100.
        val percent = (ratioRaw * 10000).toLong() / 100.0
        val color = RatioColors[index % RatioColors.size]
        index++
        InvestmentRatioRow(
            stat.name.ifBlank { "未命名成员" },
            stat.money,
            formatAmount(stat.money),
            percent,
            String.format(Locale.US, "%.2f%%", percent),
            color
        )
    }
    setRatioRows(ratioRowsState, rows)
}

private fun updateAccountFromPayload(
    scope: CoroutineScope,
    logger: Logger,
    bookState: MutableState<DetailsInvestmentBook>,
    accountState: MutableState<DetailsInvestmentAccount>,
    allMoneyState: MutableState<Double>,
    ratioRowsState: MutableState<List<InvestmentRatioRow>>,
    detailListState: MutableState<List<InvestmentUserStat>>,
    showInvestFlowState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    payload: Any?
) {
    val data = asMap(payload)
    // A payload that is not a map still triggers a full reload of the current book and account,
    // just without updating the account first.
    if (data == null) {
        scope.launch {
            loadAllDataSafely(
                logger,
                readBook(bookState),
                readAccount(accountState),
                makeRatioUpdater(allMoneyState, ratioRowsState),
                { items -> setDetailList(detailListState, items) },
                { show -> setShowInvestFlow(showInvestFlowState, show) },
                { loading -> setLoading(isLoadingState, loading) }
            )
        }
        return
    }
    // Takes the first payload account matching the current one; the overall account (id 0) matches ids <= 0
    val responseData = asMap(data["data"])
    // An item list under "data" is tried first; only when no item there matches is the payload
    // itself read as the account.
    val payloadAccount = responseData?.let { root -> asRecordList(root["items"]).firstNotNullOfOrNull { item -> toDetailsInvestmentAccount(item).takeIf { it.id == readAccount(accountState).id || (readAccount(accountState).id == 0L && it.id <= 0L) } } } ?: toDetailsInvestmentAccount(data).takeIf { it.id == readAccount(accountState).id || (readAccount(accountState).id == 0L && it.id <= 0L) }
    if (payloadAccount != null) {
        // The account is replaced before the reload below, so loadAllDataSafely reads the updated
        // account rather than the one held before the event.
        setAccount(accountState, payloadAccount)
        // Both events are fired only when a matching account was found, carrying its name, id and
        // balance.
        emitReloadEvents(mapOf("itemName" to payloadAccount.itemName, "id" to payloadAccount.id, "balance" to payloadAccount.balance, "balanceStr" to payloadAccount.balanceStr))
    }
    scope.launch {
        loadAllDataSafely(
            logger,
            readBook(bookState),
            readAccount(accountState),
            makeRatioUpdater(allMoneyState, ratioRowsState),
            { items -> setDetailList(detailListState, items) },
            { show -> setShowInvestFlow(showInvestFlowState, show) },
            { loading -> setLoading(isLoadingState, loading) }
        )
    }
}

private fun makeRatioUpdater(
    allMoneyState: MutableState<Double>,
    ratioRowsState: MutableState<List<InvestmentRatioRow>>
): (List<InvestmentUserStat>) -> Unit =
    { list -> rebuildStatistics(allMoneyState, ratioRowsState, list) }
