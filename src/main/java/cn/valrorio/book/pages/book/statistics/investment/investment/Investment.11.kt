package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 按事件类型分别记录上次触发时间，120ms 内的同类事件视为重复并跳过。
private fun investmentPageContentShouldSkipDuplicatedEvent(
    state: MutableState<InvestmentEventTimeState>,
    action: String,
): Boolean {
    val now = System.currentTimeMillis()
    val last = if (action == "reload") investmentPageContentEventTime(state).reload else investmentPageContentEventTime(state).account
    // Each action keeps its own timestamp, and any action other than "reload" shares the account
    // slot. A skipped event does not update the time, so the 120 ms window counts from the last
    // accepted event.
    if (now - last < 120L) return true
    val next = if (action == "reload") investmentPageContentEventTime(state).copy(reload = now) else investmentPageContentEventTime(state).copy(account = now)
    investmentPageContentSetEventTime(state, next)
    return false
}

// 重载事件：有载荷时先同步当前账户的名称和余额，再重新加载列表；无载荷时直接重新加载。
private fun investmentPageContentHandleReloadEvent(
    scope: CoroutineScope,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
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
    items: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    navTitle: MutableState<String>,
    navSubtitle: MutableState<String>,
    data: Any?,
) {
    // A payload that is not a map leaves the account unchanged and only reloads.
    val json = data.asMap() ?: run {
        scope.launch {
            investmentPageContentReload(
                source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
                startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "normal",
            )
        }
        return
    }
    val changedName = json["itemName"].asString()
    // The "__ALL__" name is ignored here, and only an account with a positive id is renamed.
    if (changedName.isNotBlank() && changedName != "__ALL__" && investmentPageContentAccount(account).id > 0L) {
        investmentPageContentSetAccount(account, investmentPageContentAccount(account).copy(name = changedName, displayName = changedName))
    }

    val changedId = json["id"].asLong()
    // A balance applies only when the payload has a balance key and the ids match: the same
    // positive id, or a current id of 0 with a payload id of 0 or less.
    if ((json.containsKey("balance") || json.containsKey("balanceStr")) &&
        ((investmentPageContentAccount(account).id > 0L && changedId == investmentPageContentAccount(account).id) || (investmentPageContentAccount(account).id == 0L && changedId <= 0L))
    ) {
        val balance = json["balance"].asDouble()
        val balanceStr = json["balanceStr"].asString(balance.formatAmount())
        // A zero balance is written only when balanceStr is not blank.
        if (balance != 0.0 || balanceStr.isNotBlank()) {
            investmentPageContentSetAccount(account, investmentPageContentAccount(account).copy(balance = balance, balanceStr = balanceStr))
        }
    }

    // An account with id 0 takes any non-blank name, including "__ALL__".
    if (investmentPageContentAccount(account).id == 0L && changedName.isNotBlank()) {
        investmentPageContentSetAccount(account, investmentPageContentAccount(account).copy(name = changedName, displayName = changedName))
    }

    // The account is normalised first, so the selector id and nav title are built from the
    // normalised value.
    investmentPageContentSetAccount(account, investmentPageContentNormalizeAccountForSelector(selectedPayTypeAccountId, investmentPageContentAccount(account)))
    investmentPageContentSyncSelectedPayTypeAccountId(account, selectedPayTypeAccountId, payTypeOptions)
    investmentPageContentUpdateNavTitle(account, navTitle, navSubtitle)
    // The reload starts after every account update, so it reads the final account.
    scope.launch {
        investmentPageContentReload(
            source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
            startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "normal",
        )
    }
}
