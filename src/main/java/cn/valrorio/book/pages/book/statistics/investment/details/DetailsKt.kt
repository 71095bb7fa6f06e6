/*
 * Click and event handlers for the investment details page, working on Compose state holders the
 * caller owns rather than keeping state of their own. Navigation handlers build route maps from
 * the current book and account and pass them to the navigate lambda, and the gated actions first
 * pass checkOverviewAuth. Account edits and summary-account updates come back as EventUtil events,
 * which rewrite the account state and then launch a coroutine on the given scope to reload totals,
 * ratio rows, per-user stats, the flow flag and loading. accountDisposableEffect registers the two
 * page-wide listeners and hands them, with scope, callbackKey and the visit id, to
 * InvestmentDetailsDisposable.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles a "details-account-all" payload by refreshing the summary account's balance and remarks,
 * telling other pages about it, then reloading all figures for the page.
 */
internal fun handleAllAccountUpdated(
    scope: CoroutineScope,
    account: MutableState<DetailsInvestmentAccount>,
    logger: Logger,
    book: MutableState<DetailsInvestmentBook>,
    allMoney: MutableState<Double>,
    ratioRows: MutableState<List<InvestmentRatioRow>>,
    detailList: MutableState<List<InvestmentUserStat>>,
    showInvestFlow: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    payload: Any?
) {
    // 仅处理汇总账户（id 为 0）
    if (readAccount(account).id != 0L) return
    // A payload that is not a map is ignored, so nothing is updated or reloaded. A missing
    // "remarks" keeps the current remarks, while the balance always comes from "balance".
    payload.asMap()?.let { map -> //补充资产信息
        val bal = map["balance"].asDouble()
        // The account state is written before the reload event is built, so the event's balance
        // and balanceStr are the new values and not the old ones.
        setAccount(
            account,
            readAccount(account).copy(
                balance = bal,
                balanceStr = bal.formatAmount(),
                remarks = map["remarks"].asString(readAccount(account).remarks)
            )
        )
        //触发其它页面刷新事件
        emitReloadEvents(
            mapOf(
                "itemName" to "__ALL__",
                "id" to 0L,
                "balance" to readAccount(account).balance,
                "balanceStr" to readAccount(account).balanceStr
            )
        )
        // The reload runs in a coroutine, so this handler returns before the new figures arrive,
        // and loading is toggled through the setter passed in.
        scope.launch {
            loadAllDataSafely(
                logger,
                readBook(book),
                readAccount(account),
                makeRatioUpdater(allMoney, ratioRows),
                { setDetailList(detailList, it) },
                { setShowInvestFlow(showInvestFlow, it) },
                { setLoading(loading, it) },
                false
            )
        }
    }
}


/**
 * Opens the account editor and listens on a per-account key, so a successful save comes back
 * through updateAccountFromPayload and refreshes the page.
 */
internal fun openAccountEditor(
    showOverview: MutableState<Boolean>,
    callbackKey: MutableState<String>,
    book: MutableState<DetailsInvestmentBook>,
    account: MutableState<DetailsInvestmentAccount>,
    scope: CoroutineScope,
    logger: Logger,
    allMoney: MutableState<Double>,
    ratioRows: MutableState<List<InvestmentRatioRow>>,
    detailList: MutableState<List<InvestmentUserStat>>,
    showInvestFlow: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any>) -> Unit>
) {
    if (!checkOverviewAuth(showOverview)) return
    // Drops the listener left by any earlier call, so repeated taps do not stack handlers on the
    // same key.
    unregisterAccountUpdateCallback(callbackKey)
    // start 1、监听账户更新,账户编辑保存成功后会发送此事件
    val key = detailsAccountCallbackKey(readBook(book).bookId, readAccount(account).id)
    // The key combines bookId and account id, so each account has its own channel. It is stored in
    // callbackKey so teardown can unregister it later.
    EventUtil.consumeSticky(key) //消费掉上次的事件
    callbackKey.value = key
    // The handler is given the whole set of state holders because updateAccountFromPayload both
    // rewrites the account and reloads the derived lists.
    EventUtil.on(key) { payload ->
        updateAccountFromPayload(
            scope, logger, book, account,
            allMoney,
            ratioRows,
            detailList,
            showInvestFlow,
            loading,
            payload
        )
    }
    // end 1、监听账户更新
    // start 2、编辑账户
    navigate.value.invoke(
        "pages/book/common/paytype_selector/add/add",
        mapOf(
            "upt" to true,
            "item" to readAccount(account).toAccountEditorRouteMap(),
            "book" to readBook(book).toRouteMap(),
            "event" to key
        )
    )
    // end 2、编辑账户
}

/**
 * Opens the record page in total mode ("总计"). Unlike the create and edit actions, it has no
 * overview auth check.
 */
internal fun openRecordAll(
    navigate: State<(String, Map<String, Any>) -> Unit>,
    book: MutableState<DetailsInvestmentBook>,
    account: MutableState<DetailsInvestmentAccount>
) {
    navigate.value.invoke(
        "pages/book/statistics/investment/record/record",
        mapOf(
            "type" to "总计",
            "book" to readBook(book).toRouteMap(),
            "account" to readAccount(account).toRouteMap()
        )
    )
}

/**
 * Opens the record page in per-person mode ("个人"), adding the tapped stat's userId and name to the
 * book and account maps.
 */
internal fun openRecordByUser(
    navigate: State<(String, Map<String, Any>) -> Unit>,
    book: MutableState<DetailsInvestmentBook>,
    account: MutableState<DetailsInvestmentAccount>,
    stat: InvestmentUserStat
) {
    navigate.value.invoke(
        "pages/book/statistics/investment/record/record",
        mapOf(
            "type" to "个人",
            "book" to readBook(book).toRouteMap(),
            "userId" to stat.userId,
            "name" to stat.name,
            "account" to readAccount(account).toRouteMap()
        )
    )
}

/**
 * Opens the page for entering an investment payment for this book and account, but only after
 * checkOverviewAuth passes.
 */
internal fun openCreatePage(
    showOverview: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any>) -> Unit>,
    book: MutableState<DetailsInvestmentBook>,
    account: MutableState<DetailsInvestmentAccount>
) {
    if (!checkOverviewAuth(showOverview)) return
    navigate.value.invoke(
        "pages/book/statistics/investment/create/create",
        mapOf(
            "title" to "记一笔投资款",
            "book" to readBook(book).toRouteMap(),
            "account" to readAccount(account).toRouteMap()
        )
    )
}

/**
 * Builds the confirmation text. For example, with a balance of 1000 and allMoney of -200, the text
 * says the balance decreases by 200 and becomes 800. Math.abs keeps the sign out of the text, and
 * the wording carries the direction.
 */
private fun syncConfirmMessage(account: MutableState<DetailsInvestmentAccount>, allMoney: MutableState<Double>): String {
    val currentBalance = readAccount(account).balance + readAllMoney(allMoney)
    return "同步到账户流水里之后，当前账户总流水余额将${if (readAllMoney(allMoney) < 0.0) "减少${Math.abs(readAllMoney(allMoney)).amountText()}" else "增加${readAllMoney(allMoney).amountText()}"}元，即：总流水余额变成${currentBalance.amountText()}元。另外，同步之后投资款流水将在账户流水页面统一筛选查看，当前页面将取消查看投资款流水入口。"
}

/**
 * Asks for confirmation before syncing. Cancelling does nothing, and confirming launches
 * confirmSyncAction, which receives onDone.
 */
internal fun confirmSync(
    showOverview: MutableState<Boolean>,
    account: MutableState<DetailsInvestmentAccount>,
    allMoney: MutableState<Double>,
    scope: CoroutineScope,
    onDone: () -> Unit,
    logger: Logger,
    book: MutableState<DetailsInvestmentBook>
) {
    if (!checkOverviewAuth(showOverview)) return
    Uni.showModal(
        title = "提示",
        content = syncConfirmMessage(account, allMoney),
        showCancel = true,
        cancelText = "取消", confirmText = "确定"
    ) { action ->
        if (action.confirm) {
            scope.launch {
                confirmSyncAction(onDone, logger, book, account)
            }
        }
    }
}


internal fun confirmDeleteAccount(
    showOverview: MutableState<Boolean>,
    account: MutableState<DetailsInvestmentAccount>,
    scope: CoroutineScope,
    onDone: () -> Unit,
    logger: Logger,
    book: MutableState<DetailsInvestmentBook>
) {
    // Ids of 0 or below are rejected, so the summary account (id 0) can never reach the delete
    // dialog.
    if (!checkOverviewAuth(showOverview) || readAccount(account).id <= 0) return
    // A trimmed itemName or name of "其他" marks the default account, which gets a toast instead of
    // the delete dialog.
    if (readAccount(account).itemName.trim() == "其他" || readAccount(account).name.trim() == "其他") {
        Uni.showToast("系统默认账户无法删除")
        return
    }
    Uni.showModal(
        title = "提示",
        content = "确定删除此账户吗？",
        showCancel = true,
        cancelText = "取消", confirmText = "删除"
    ) { action ->
        if (action.confirm) {
            scope.launch {
                confirmDeleteAccountAction(
                    onDone,
                    logger,
                    book,
                    account
                )
            }
        }
    }
}

/**
 * Subscribes to the summary account update and the reload event for as long as this effect is in
 * composition; InvestmentDetailsDisposable handles the teardown.
 */
internal fun DisposableEffectScope.accountDisposableEffect(
    scope: CoroutineScope,
    account: MutableState<DetailsInvestmentAccount>,
    logger: Logger,
    book: MutableState<DetailsInvestmentBook>,
    allMoney: MutableState<Double>,
    ratioRows: MutableState<List<InvestmentRatioRow>>,
    detailList: MutableState<List<InvestmentUserStat>>,
    showInvestFlow: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    callbackKey: MutableState<String>,
    latestPageVisitId: State<Int>
): DisposableEffectResult = InvestmentDetailsDisposable(
    EventUtil.on("details-account-all") { payload ->
        handleAllAccountUpdated(
            scope,
            account,
            logger,
            book,
            allMoney, ratioRows, detailList, showInvestFlow, loading, payload
        )
    },
    EventUtil.on("investment-reload") {
        // Each reload event launches a fresh ReloadSubscriptionJob and invokes it at once, so
        // events arriving in quick succession can run overlapping reloads.
        scope.launch {
            ReloadSubscriptionJob(
                logger,
                book,
                account, allMoney, ratioRows, detailList, showInvestFlow, loading
            )()
        }
    },
    scope, callbackKey, latestPageVisitId)

/**
 * Removes the account-editor listener before running onDispose, so the key stored in callbackKey
 * is cleared first.
 */
private fun unregisterAndInvoke(
    onDispose: () -> Unit,callbackKey: MutableState<String>
) {
    unregisterAccountUpdateCallback(callbackKey)
    onDispose.invoke()
}
