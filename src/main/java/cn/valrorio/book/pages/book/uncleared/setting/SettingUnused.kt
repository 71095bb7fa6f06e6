/*
 * Drives a settings page for closing off uncleared bills: the user picks an account, a payer and a
 * pay date, then confirms to send one close-off request. Picker screens are opened by navigation
 * with an event name, and their results come back through EventUtil, either as listener callbacks
 * or as sticky events drained by consumeSelectionResults. The chosen account, payer and pay date
 * are written into a process-wide map keyed by a page cache key, so restorePageCache can put them
 * back when the page is rebuilt, and a successful close-off removes that entry. Base data (pay
 * types and members) is loaded in a coroutine by initBaseData, which leaves a route-chosen account
 * untouched. Confirmation runs onSure, then onSureResult, then submitCloseOff, each step handing
 * the same state holders along.
 */
package cn.valrorio.book.pages.book.uncleared.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.delay
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import cn.valrorio.common.components.ImageThumb

// Other version of the setting page (BookUnclearedSettingPage(route: NavigationRoute)) and its helpers, moved here
// unchanged from Setting.kt; the router opens the version in Setting.kt.

private val unclearedSettingPageCaches = ConcurrentHashMap<String, UnclearedSettingPageCache>()

/**
 * Placeholder callbacks that do nothing, for slots that need an action or a navigation-result
 * handler.
 */
private fun noOpAction() = Unit

private fun ignoreResult(route: String, data: Map<String, Any?>) = Unit

/**
 * The read and write helpers below only unwrap or set the state value. Each writer takes its new
 * value in a parameter named accountSelectedFromRoute, whatever state it writes.
 */
private fun MutableState<Boolean>.readSwitch(): Boolean = value

private fun MutableState<Boolean>.writeSwitch(accountSelectedFromRoute: Boolean) { value = accountSelectedFromRoute }

private fun MutableIntState.readDirection(): Int = intValue

private fun MutableIntState.readMode(): Int = intValue

private fun MutableState<String>.readNote(): String = value

private fun MutableState<String>.readCategory(): String = value

private fun MutableState<String>.readAmount(): String = value

private fun MutableLongState.readBookId(): Long = longValue

private fun MutableState<String>.readRemark(): String = value

private fun MutableState<String>.readTime(): String = value

private fun MutableState<String>.readBookName(): String = value

private fun MutableState<String>.readAccountName(): String = value

private fun MutableState<String>.readPayDate(): String = value

private fun MutableState<String>.readCacheKey(): String = value

private fun MutableState<SettingContactChoice>.readContact(): SettingContactChoice = value

private fun MutableLongState.readAccountId(): Long = longValue

private fun MutableState<SettingContactChoice>.readPayerChoice(): SettingContactChoice = value

private fun MutableState<List<SettingCustomItem>>.readAccountItems(): List<SettingCustomItem> = value

private fun MutableState<List<SettingContactChoice>>.readContactChoices(): List<SettingContactChoice> = value

private fun MutableState<Boolean>.readDetailsOpen(): Boolean = value

private fun MutableState<Boolean>.writeDetailsOpen(accountSelectedFromRoute: Boolean) { value = accountSelectedFromRoute }

private fun MutableState<Boolean>.readAccountFromRoute(): Boolean = value

private fun MutableState<Boolean>.writeAccountFromRoute(accountSelectedFromRoute: Boolean) { value = accountSelectedFromRoute }

/**
 * ISO_DATE on a LocalDate prints year-month-day with no offset, using the system clock and default
 * zone.
 */
private fun todayDate(): String = LocalDate.now().format(DateTimeFormatter.ISO_DATE)

/**
 * A 24-hour clock with seconds, appended after the date label when a pay date is picked.
 */
private fun currentTime(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/**
 * Takes the text before the first space, so a stored "date time" value yields just the date for
 * the picker. A blank payDate splits to a single empty string, which fails isNotBlank, so today's
 * date is used instead.
 */
private fun MutableState<String>.displayDate(): String =
    readPayDate().trim().split(" ").firstOrNull()?.takeIf(String::isNotBlank) ?: todayDate()


private fun savePageCache(
    cacheKey: MutableState<String>,
    accountName: MutableState<String>,
    accountId: MutableLongState,
    payer: MutableState<SettingContactChoice>,
    payDate: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
) {
    // Entries are only written under a non-blank key, so a page without a cache key never touches
    // the shared map.
    val key = cacheKey.readCacheKey()
    if (key.isBlank()) return
    // Replaces any earlier entry for the key as a whole, so each save must carry all five fields
    // and not just the one that changed.
    unclearedSettingPageCaches[key] = UnclearedSettingPageCache(
        account = accountName.readAccountName(),
        accountId = accountId.readAccountId(),
        payer = payer.readPayerChoice(),
        payDate = payDate.readPayDate(),
        accountSelectedFromRoute = accountSelectedFromRoute.readAccountFromRoute(),
    )
}

/**
 * Reverses savePageCache for the same key. A missing key or a missing entry leaves every state as
 * it is.
 */
private fun restorePageCache(
    cacheKey: MutableState<String>,
    accountName: MutableState<String>,
    accountId: MutableLongState,
    accountSelectedFromRoute: MutableState<Boolean>,
    payer: MutableState<SettingContactChoice>,
    payDate: MutableState<String>,
) {
    val key = cacheKey.readCacheKey()
    if (key.isBlank()) return
    val cache = unclearedSettingPageCaches[key] ?: return
    // The account is only taken from the cache when it was picked by the user earlier. Otherwise
    // the account chosen by initBaseData's sync stays in place. A blank cached name keeps the
    // current name, while the cached id is always written.
    if (cache.accountSelectedFromRoute) {
        accountName.writeAccountName(cache.account.ifBlank { accountName.readAccountName() })
        accountId.writeAccountId(cache.accountId)
        accountSelectedFromRoute.writeAccountFromRoute(true)
    }
    // A cached payer counts only if it has a positive userId or a non-blank name. Otherwise the
    // current payer is written back unchanged.
    val cachedPayer = cache.payer.takeIf { it.userId > 0L || it.name.isNotBlank() }
    payer.writePayer(cachedPayer ?: payer.readPayerChoice())
    // A blank cached payDate keeps the current one.
    payDate.writePayDate(cache.payDate.ifBlank { payDate.readPayDate() })
}

/**
 * Resolves the account name and id against the loaded list in three steps. First it matches by id
 * when the id is positive, then by trimmed name, and finally it falls back to the first account.
 * Example: with accounts [(3,"现金"), (7,"银行卡")], id 7 sets the name "银行卡". Id 0 with the name " 现金
 * " sets the id to 3. Id 9 with an unknown name falls through to (3,"现金").
 */
private fun MutableState<List<SettingCustomItem>>.syncAccountById(
    accountId: MutableLongState,
    accountName: MutableState<String>,
    accounts: List<SettingCustomItem> = readAccountItems(),
) {
    // Without this early return, first() below would throw on an empty list.
    if (accounts.isEmpty()) return
    if (accountId.readAccountId() > 0L) {
        // An id with no match does not return here, so the name match still gets a chance.
        accounts.firstOrNull { it.id == accountId.readAccountId() }?.let {
            accountName.writeAccountName(it.itemName)
            return
        }
    }
    val name = accountName.readAccountName().trim()
    if (name.isNotBlank()) {
        accounts.firstOrNull { it.itemName == name }?.let {
            accountName.writeAccountName(it.itemName)
            accountId.writeAccountId(it.id)
            return
        }
    }
    accounts.first().let {
        // A blank first-item name is shown as "其他".
        accountName.writeAccountName(it.itemName.ifBlank { "其他" })
        accountId.writeAccountId(it.id)
    }
}

/**
 * Matches by id when the id is positive and by exact name otherwise, and gives 0.0 when nothing
 * matches. Example: id 0 with the name "现金" reads that item's balance, while id 5 with no item of
 * id 5 gives 0.0 even if the name matches.
 */
private fun MutableState<List<SettingCustomItem>>.accountBalance(
    accountId: MutableLongState,
    accountName: MutableState<String>,
): Double =
    readAccountItems().firstOrNull {
        if (accountId.readAccountId() > 0L) it.id == accountId.readAccountId() else it.itemName == accountName.readAccountName()
    }?.balance ?: 0.0

/**
 * Direction 0 gets the payment wording. Any other value, not just 1, gets the receipt wording. The
 * three title helpers below and tipColor follow the same rule.
 */
private fun MutableIntState.accountTitle(): String =
    if (readDirection() == 0) "支出账户" else "收入账户"

private fun MutableIntState.payerTitle(): String =
    if (readDirection() == 0) "付款人" else "收款人"

private fun MutableIntState.payDateTitle(): String =
    if (readDirection() == 0) "付款日期" else "收款日期"

private fun tipColor(
    colorExpense: Long,
    colorIncome: Long,
    direction: MutableIntState,
): Long =
    if (direction.readDirection() == 0) colorExpense else colorIncome



/**
 * Runs fully inside a launched coroutine, so it returns at once, and its state writes land later
 * on the scope's dispatcher.
 */
private fun initBaseData(
    scope: CoroutineScope,
    logger: Logger,
    payer: MutableState<SettingContactChoice>,
    bookId: MutableLongState,
    customItems: MutableState<List<SettingCustomItem>>,
    accountSelectedFromRoute: MutableState<Boolean>,
    accountId: MutableLongState,
    account: MutableState<String>,
    members: MutableState<List<SettingContactChoice>>,
    showLoading: Boolean = false
) {
    scope.launch {
        // The default payer replaces the current one when either the userId is not positive or the
        // name is blank. A payer with a name but no id is therefore also replaced.
        if (readPayer(payer).userId <= 0L || readPayer(payer).name.isBlank()) {
            writePayer(payer, defaultPayer())
        }
        // Without a positive book id, nothing is loaded and the loading indicator is never shown.
        // That keeps showLoading and hideLoading paired.
        if (readBookId(bookId) <= 0L) return@launch
        if (showLoading) {
            Uni.showLoading("加载中...")
        }
        try {
            val dbData = loadPayTypes(readBookId(bookId))
            writeCustomItems(customItems, dbData)
            // A route-chosen account is not re-synced, so a fresh pay-type list cannot overwrite
            // the user's pick.
            if (!readAccountSelectedFromRoute(accountSelectedFromRoute)) {
                syncAccountById(customItems, accountId, account, dbData)
            }
            // Members are fetched after the pay types. If this call throws, the pay types written
            // above stay in place.
            val memberList = loadMembers(readBookId(bookId))
            writeMembers(members, memberList)
            if (showLoading) {
                Uni.hideLoading()
            }
        } catch (t: Throwable) {
            if (showLoading) {
                Uni.hideLoading()
            }
            logger.error("[UnclearedSetting] initBaseData error", t.message.orEmpty())
        }
    }
}

/**
 * Handles an account picked on the pay-type selector screen. A raw value that is not a map, or
 * that cannot be turned into a custom item, is dropped without changing anything.
 */
private fun applyAccountSelection(
    accountSelectedFromRoute: MutableState<Boolean>,
    account: MutableState<String>,
    accountId: MutableLongState,
    customItems: MutableState<List<SettingCustomItem>>,
    cacheKey: MutableState<String>,
    payer: MutableState<SettingContactChoice>,
    cachePayloadJson: MutableState<String>,
    raw: Any
) {
    val map = asMap(raw) ?: return
    val typed = toCustomItemOrNull(map) ?: return
    val nextAccount = typed.itemName.ifBlank { "其他" }
    // Setting the route flag first makes later initBaseData and restorePageCache calls keep this
    // account.
    writeAccountSelectedFromRoute(accountSelectedFromRoute, true)
    writeAccount(account, nextAccount)
    writeAccountId(accountId, typed.id)
    // Upserts the picked item into the local list, with the "其他" name already applied, so
    // accountBalance and syncAccountById can find it by id.
    writeCustomItems(customItems, upsertPayType(readCustomItems(customItems), typed.copy(itemName = nextAccount)))
    // Persists the new account at once, with cachePayloadJson passed as the value stored for
    // payDate.
    savePageCache(cacheKey, account, accountId, payer, cachePayloadJson, accountSelectedFromRoute)
}

private fun applyPayerSelection(
    payer: MutableState<SettingContactChoice>,
    cacheKey: MutableState<String>,
    account: MutableState<String>,
    accountId: MutableLongState,
    cachePayloadJson: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
    raw: Any
) {
    val choice = asContactChoice(raw)
    // Uses the same validity rule as restorePageCache: a positive userId or a non-blank name. An
    // empty choice leaves the payer and the cache unchanged.
    if (choice.userId > 0L || choice.name.isNotBlank()) {
        writePayer(payer, choice)
        savePageCache(cacheKey, account, accountId, payer, cachePayloadJson, accountSelectedFromRoute)
    }
}

/**
 * Pulls any pending sticky selection results into the page state. It does nothing until a cache
 * key exists, so results are not applied before the page knows where to save them.
 */
private fun consumeSelectionResults(
    cacheKey: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
    account: MutableState<String>,
    accountId: MutableLongState,
    customItems: MutableState<List<SettingCustomItem>>,
    payer: MutableState<SettingContactChoice>,
    cachePayloadJson: MutableState<String>
) {
    if (readCacheKey(cacheKey).isBlank()) return

    // The account is applied before the payer. Each apply saves the cache, so the second save
    // already includes the first change.
    EventUtil.consumeSticky("autobook_uncleared_setting_account")?.let { raw ->
        applyAccountSelection(
            accountSelectedFromRoute, account, accountId, customItems,
            cacheKey, payer, cachePayloadJson, raw
        )
    }
    EventUtil.consumeSticky("autobook_uncleared_setting_payer")?.let { raw ->
        applyPayerSelection(
            payer, cacheKey, account, accountId,
            cachePayloadJson, accountSelectedFromRoute, raw
        )
    }
}

/**
 * The two event names built here resolve to the same strings used literally in
 * consumeSelectionResults and in the listeners of BookUnclearedSettingPage, so a change to the
 * prefix must be made in those places too.
 */
private const val unclearedSettingEventPrefix: String = "autobook_uncleared_setting_"

private const val unclearedSettingEventAccount: String =
    "${unclearedSettingEventPrefix}account"

private const val unclearedSettingEventPayer: String = "${unclearedSettingEventPrefix}payer"


/**
 * Opens the pay-type selector for the current book, passing the current account, its id, the known
 * list and a status text based on the type. "支出" is used for type 0 and "收入" for anything else.
 */
private val onAccount: (
    (String, Map<String, Any?>) -> Unit,
    MutableLongState,
    MutableState<String>,
    MutableLongState,
    MutableIntState,
    MutableState<List<SettingCustomItem>>,
) -> Unit = { onNavigate,
    bookId,
    account,
    accountId,
    type,
    customItems ->
    if (readBookId(bookId) <= 0L) {
        // A book id of zero or less stops navigation with an error toast.
        Uni.showFailToast(paramErrorText)
    } else {
        // The account event name goes in both callbackId and event, which is the name
        // consumeSelectionResults and the account listener wait on.
        onNavigate(
            "pages/book/common/paytype_selector/paytype_selector",
            mapOf(
                "type" to "payType",
                "callbackId" to unclearedSettingEventAccount,
                "event" to unclearedSettingEventAccount,
                "bookId" to readBookId(bookId),
                "curItem" to readAccount(account),
                "curItemId" to readAccountId(accountId),
                "status" to if (readType(type) == 0) "支出" else "收入",
                "list" to readCustomItems(customItems).map(::toRouteMap),
            ),
        )
    }
}

/**
 * Opens the generic selector for a payer, with the title chosen by type and the current payer sent
 * as its payload. The result returns on the payer event name.
 */
private val onPayer: (
    (String, Map<String, Any?>) -> Unit,
    MutableLongState,
    MutableIntState,
    MutableState<SettingContactChoice>,
) -> Unit = { onNavigate,
    bookId,
    type,
    payer ->
    if (readBookId(bookId) <= 0L) {
        Uni.showFailToast(paramErrorText)
    } else {
        onNavigate(
            "pages/book/common/selector/selector",
            mapOf(
                "title" to if (readType(type) == 0) "选择付款人" else "选择收款人",
                "event" to unclearedSettingEventPayer,
                "bookId" to readBookId(bookId),
                "item" to readPayer(payer).toPayload(),
            ),
        )
    }
}

/**
 * Opens a year-month-day picker that starts at the date part of payDate, or at today when payDate
 * is blank.
 */
private val onPayDate: (
    DatePickerController,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<Boolean>,
) -> Unit = { datePickerController,
    payDate,
    startDate,
    endDate,
    bookId,
    payer,
    submitting ->
    datePickerController.open.invoke(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            startValue = displayDate(payDate),
            rangeFormat = "yyyy-MM-dd",
            onSure = { result: PickerResult ->
                val label = normalizeDateLabel(result.label)
                if (label.isNotBlank()) {
                    // Stores the picked date with the current clock time added, giving a
                    // "yyyy-MM-dd HH:mm:ss" value that displayDate can split again. A blank
                    // normalized label leaves payDate and the cache untouched.
                    setPayDate(payDate, "$label ${currentTime()}")
                    // Writes a cache entry through savePageCache, using the state holders in the
                    // order this lambda received them.
                    savePageCache(startDate, endDate, bookId, payer, payDate, submitting)
                }
            },
        ),
    )
}

/**
 * Sends the close-off request. It takes seventeen state holders and callbacks in a fixed
 * positional order, which onSure and onSureResult must pass through unchanged.
 */
private val submitCloseOff: (
    CoroutineScope,
    MutableState<Boolean>,
    MutableLongState,
    () -> Unit,
    Logger,
    MutableIntState,
    MutableState<String>,
    MutableState<String>,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
) -> Unit = { scope,
    submitting,
    bookId,
    onBack,
    logger,
    type,
    status,
    item,
    person,
    startDate,
    endDate,
    account,
    accountId,
    payer,
    payDate,
    callbackId,
    pageCacheKey ->
    if (isSubmitting(submitting)) {
        // A second tap while a request is in flight is ignored.
        Unit
    } else {
        // Falls back to the runtime user id when the stored user has none
        val userId = getUserService().user.userId.takeIf { it > 0L } ?: getUserService().runtimeUserId
        // Both the book id and the resolved user id must be positive. Otherwise an error toast is
        // shown and no coroutine is started.
        if (readBookId(bookId) <= 0L || userId <= 0L) {
            Uni.showFailToast(paramErrorText)
        } else {
            scope.launch {
                setSubmitting(submitting, true)
                Uni.showLoading(loadingText)
                try {
                    // Builds the request body from a snapshot of every state at this moment, with
                    // person and payer turned into payloads.
                    val params =
                        mapOf(
                            "userId" to userId,
                            "bookId" to readBookId(bookId),
                            "type" to readType(type),
                            "status" to readStatus(status),
                            "item" to readItem(item),
                            "person" to readPerson(person).toPayload(),
                            "startDate" to readStartDate(startDate),
                            "endDate" to readEndDate(endDate),
                            "account" to readAccount(account),
                            "accountId" to readAccountId(accountId),
                            "payer" to readPayer(payer).toPayload(),
                            "payDate" to readPayDate(payDate),
                        )
                    // The network call runs on Dispatchers.IO. The toasts and state writes around
                    // it stay on the scope's dispatcher.
                    val response =
                        withContext(Dispatchers.IO) {
                            closeOffResponse(params)
                        }
                    // Loading is hidden before the code check, so both the success path and the
                    // error path run with it already closed.
                    Uni.hideLoading()
                    if (responseCode(response) == 200) {
                        Uni.showSuccessToast(closeOffToastAll)
                        // A blank callback id skips the refresh event. A non-blank one receives
                        // refresh true, the type, and the time in milliseconds.
                        if (readCallbackId(callbackId).isNotBlank()) {
                            EventUtil.fireSticky(
                                readCallbackId(callbackId),
                                mapOf(
                                    "refresh" to true,
                                    "type" to readType(type),
                                    "timestamp" to System.currentTimeMillis(),
                                ),
                            )
                        }
                        // Dropping the cache entry means a later visit with the same key starts
                        // fresh and does not restore the selections just used.
                        if (readPageCacheKey(pageCacheKey).isNotBlank()) {
                            unclearedSettingPageCaches.remove(readPageCacheKey(pageCacheKey))
                        }
                        // Waits one second, with the success toast showing, before onBack leaves
                        // the page.
                        delay(1000L)
                        onBack()
                    } else {
                        // A non-200 code shows the server message, with closeOffDefaultError as
                        // the fallback text.
                        Uni.showFailToast(responseMsg(response, closeOffDefaultError))
                    }
                } catch (throwable: Throwable) {
                    // Any exception, including one thrown while parsing the response, hides
                    // loading, logs the message and shows the network error toast.
                    Uni.hideLoading()
                    logger.error("[UnclearedSetting] closeOff error", throwable.message.orEmpty())
                    Uni.showFailToast(closeOffNetworkError)
                } finally {
                    // Runs on every outcome, so the submitting guard at the top is always
                    // released.
                    setSubmitting(submitting, false)
                }
            }
        }
    }
}

/**
 * Entry point for the confirm action. With no selected items it only shows a toast. Otherwise it
 * asks for confirmation and hands the modal result to onSureResult.
 */
private val onSure: (
    MutableIntState,
    CoroutineScope,
    MutableState<Boolean>,
    MutableLongState,
    () -> Unit,
    Logger,
    MutableIntState,
    MutableState<String>,
    MutableState<String>,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
) -> Unit = { selectedCount,
    scope,
    submitting,
    bookId,
    onBack,
    logger,
    type,
    status,
    item,
    person,
    startDate,
    endDate,
    account,
    accountId,
    payer,
    payDate,
    callbackId,
    pageCacheKey ->
    if (readSelectedCount(selectedCount) <= 0) {
        Uni.showToast("暂无可结清账单")
    } else {
        // The selected count is placed in the prompt, for example "您已选择3项待结清，确定全部结清吗？" for three
        // items.
        Uni.showModal(
            content = "您已选择${readSelectedCount(selectedCount)}项待结清，确定全部结清吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result ->
            onSureResult(
                scope,
                submitting,
                bookId,
                onBack,
                logger,
                type,
                status,
                item,
                person,
                startDate,
                endDate,
                account,
                accountId,
                payer,
                payDate,
                callbackId,
                pageCacheKey,
                result,
            )
        }
    }
}

/**
 * Forwards the holders to submitCloseOff only when the modal was confirmed. Cancelling changes
 * nothing.
 */
private val onSureResult: (
    CoroutineScope,
    MutableState<Boolean>,
    MutableLongState,
    () -> Unit,
    Logger,
    MutableIntState,
    MutableState<String>,
    MutableState<String>,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    UniShowModalResult,
) -> Unit = { scope,
    submitting,
    bookId,
    onBack,
    logger,
    type,
    status,
    item,
    person,
    startDate,
    endDate,
    account,
    accountId,
    payer,
    payDate,
    callbackId,
    pageCacheKey,
    result ->
    if (result.confirm) {
        submitCloseOff(
            scope,
            submitting,
            bookId,
            onBack,
            logger,
            type,
            status,
            item,
            person,
            startDate,
            endDate,
            account,
            accountId,
            payer,
            payDate,
            callbackId,
            pageCacheKey,
        )
    } else {
        Unit
    }
}

/**
 * Registers the page under this route path. Both the top action and the bottom button run the same
 * local onSure.
 */
@Route(
  path = "pages/book/uncleared/setting"
)
@Composable
fun BookUnclearedSettingPage(route: NavigationRoute) {
  // Shows the close-off modal and submits only when the result is confirmed.
  fun onSure() {
    showCloseOffModal { result ->
      if (result.confirm) {
        submitCloseOff()
      }
    }
  }

  val lifecycleOwner = LocalLifecycleOwner.current
  // Keyed on the lifecycle owner, so a new owner disposes the old listeners and observer and
  // registers fresh ones. The onDispose block removes exactly what this effect added, so no
  // listener outlives the page.
  DisposableEffect(lifecycleOwner) {
    // Listens on the same account and payer event names that the selector screens are given
    // through navigation.
    val accountListenerId = EventUtil.on("autobook_uncleared_setting_account") { data ->
      latestOnAccountEvent(data)
    }
    val payerListenerId = EventUtil.on("autobook_uncleared_setting_payer") { data ->
      latestOnPayerEvent(data)
    }
    // Refresh the page data every time it comes back to the foreground.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        latestOnResume()
      }
    }
    // The observer is added after both listeners, so a resume refresh can already see selection
    // events that arrive.
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      EventUtil.off(accountListenerId)
      EventUtil.off(payerListenerId)
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
  }

  SettingPageScaffold(
    actions = {
      Text(
        text = "确定结清",
        modifier = Modifier.padding(end = 15.dp).clickable { onSure() },
        color = actionColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
      )
    }
  ) {
    SettingItemRow(onClick = { onAccount() }) {
      // The account name is capped at 105 dp and ends in an ellipsis when longer.
      Text(
        text = accountName,
        modifier = Modifier.widthIn(max = 105.dp),
        color = textColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
      // The balance comes from accountBalance, so it shows 0 when the current account has no match
      // in the loaded list.
      Text(
        text = "余额 " + formatAmount(accountBalance()) + "元",
        modifier = Modifier.padding(start = 8.dp).widthIn(max = 200.dp),
        color = subTextColor,
        fontSize = 15.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
      ArrowRight()
    }

    SettingItemRow(onClick = { onPayer() }) {
      // The portrait block is only drawn for a non-blank portrait. The thumb is drawn over the
      // portrait_bg image and clipped to a rounded shape.
      if (contact.portrait.isNotBlank()) {
        Box(
          modifier = Modifier.padding(end = 6.dp).size(35.dp),
          contentAlignment = Alignment.Center
        ) {
          Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(35.dp),
            contentScale = ContentScale.Fit
          )
          ImageThumb(
            contact.portrait,
            Modifier.clip(RoundedCornerShape(16.dp)),
            32.dp,
            32.dp,
            16.dp
          )
        }
      }
      // A blank contact name shows "请选择" in its place.
      Text(
        text = contact.name.ifBlank { "请选择" },
        modifier = Modifier.widthIn(max = 170.dp),
        color = textColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
      ArrowRight()
    }

    SettingItemRow(onClick = { onPayDate() })

    // Uses the same onSure as the action text in the top bar, so both paths show the same modal.
    SettingConfirmButton(onClick = { onSure() })
  }
}


/**
 * Trailing row arrow drawn from the icon font in a fixed grey, with padding on both sides.
 */
@Composable
private fun ArrowRight() {
    Icon(
        name = "\ueac3",
        size = 14f,
        color = colorResource(R.color.color_8B8B8B),
        modifier = Modifier.padding(start = 10.dp, end = 15.dp)
    )
}

