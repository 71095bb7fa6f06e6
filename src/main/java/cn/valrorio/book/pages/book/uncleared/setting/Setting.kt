/*
 * Builds a page that settles every open (uncleared) entry in one step: the user picks an account,
 * a payer and a pay date, then submits. Route parameters are parsed into a route state on first
 * composition. Choices the user makes are written to a process-wide cache keyed per page, so they
 * survive the page being rebuilt. Results from the account and payer selector pages arrive either
 * as events or as stored results read on resume, and both paths go through the same apply
 * functions. Base data (pay types and members) loads in the background. Submitting posts the
 * close-off request, clears the cache entry and goes back.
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

/**
 * 未清账目全部结清设置页
 */

private const val ACCOUNT_SELECT_EVENT = "autobook_uncleared_setting_account"

private const val PAYER_SELECT_EVENT = "autobook_uncleared_setting_payer"

private const val MEMBER_SELECTOR_ROUTE = "pages/book/common/selector/selector"

private const val PAYTYPE_SELECTOR_ROUTE = "pages/book/common/paytype_selector/paytype_selector"

private const val CUSTOM_ITEM_API = "customItem/get/items"

private const val CLOSE_OFF_API = "book/uncleared/closeOff?"

/**
 * Top-level map shared by every instance of the page and kept for the life of the process. An
 * entry is removed only after a successful close-off, so a page rebuilt with the same key gets
 * back the user's earlier account, payer and date.
 */
private val unclearedSettingPageCaches = ConcurrentHashMap<String, UnclearedSettingPageCache>()

@Composable
fun BookUnclearedSettingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookUnclearedSettingPage") }
    val scope = rememberCoroutineScope()

    val lifecycleOwner: LifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current

    // Collected as state so the success colour below follows theme changes.
    val isDarkMode by displayService.isDarkMode().collectAsState()

    val controller = remember { DatePickerController() }

    val color_F0F0F0 = colorResource(R.color.color_F0F0F0)
    val color_FFFFFF = colorResource(R.color.color_FFFFFF)
    val color_DCDCDC = colorResource(R.color.color_DCDCDC)
    val color_000000 = colorResource(R.color.color_000000)
    val color_333333 = colorResource(R.color.color_333333)
    val color_8B8B8B = colorResource(R.color.color_8B8B8B)
    val color_C40000 = colorResource(R.color.color_C40000)

    val successColor = Color(if (isDarkMode) 0xFF4FCB6A else 0xFF279F45)

    // Set once valid route parameters are applied, so a later change to params does not reset what
    // the user has chosen.
    var initialized by remember { mutableStateOf(false) }

    // Type 0 selects the payment wording and the red tip colour; any other value selects the
    // deposit wording and the success colour.
    var type by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var amountText by remember { mutableStateOf("0") }

    // Comes from bookService in the init effect, not from the route parameters. It stays 0 until
    // then.
    var bookId by remember { mutableLongStateOf(0L) }
    var status by remember { mutableStateOf<String>("") }
    var item by remember { mutableStateOf("") }

    var person by remember { mutableStateOf(SettingContactChoice()) }
    var startDate by remember { mutableStateOf("") }
    var endDate by remember { mutableStateOf("") }

    var callbackId by remember { mutableStateOf("") }

    var payer by remember { mutableStateOf(SettingContactChoice()) }

    var payDate by remember { mutableStateOf("") }

    // Fallback account name, also used by loadSettingBaseData when no pay type has a name.
    var account by remember { mutableStateOf("其他") }

    var accountId by remember { mutableLongStateOf(0L) }

    var customItems by remember { mutableStateOf<List<SettingCustomItem>>(emptyList()) }

    var members by remember { mutableStateOf<List<SettingContactChoice>>(emptyList()) }
    // Becomes true once the user picks an account (or a cached pick is restored), and from then on
    // initBaseData keeps the chosen account instead of the first pay type.
    var accountSelectedFromRoute by remember { mutableStateOf(false) }

    var loading by remember { mutableStateOf(false) }

    // Blank until init runs, and while blank persistPageCache and consumeSelectionResults do
    // nothing.
    var pageCacheKey by remember { mutableStateOf("") }

    fun currentTime(): String {
        return java.text.SimpleDateFormat(
            "HH:mm:ss",
            java.util.Locale.getDefault()
        ).format(System.currentTimeMillis())
    }

    fun todayDate(): String {
        return java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            .format(System.currentTimeMillis())
    }

    fun accountTitle(): String = when (type) {
        0 -> "付款账户"
        else -> "存入账户"
    }

    fun payerTitle(): String = when (type) {
        0 -> "付款人"
        else -> "收款人"
    }

    fun payDateTitle(): String = when (type) {
        0 -> "付款日期"
        else -> "入款日期"
    }

    // Drops everything from the first space on, so a date-plus-time value shows only its date
    // part. A value with no space is shown whole.
    fun displayDate(): String = payDate.substringBefore(" ")

    fun tipColor(): Color = if (type == 1) successColor else color_C40000

    // Snapshots only the fields the user can change on this page. The route-derived fields are
    // rebuilt from params each time.
    fun persistPageCache() {
        if (pageCacheKey.isBlank()) return
        unclearedSettingPageCaches[pageCacheKey] = UnclearedSettingPageCache(
            account = account,
            accountId = accountId,
            payer = payer,
            payDate = payDate,
            accountSelectedFromRoute = accountSelectedFromRoute
        )
    }

    // Only non-blank cached values override the current ones. Account, account id and the
    // selection flag are restored together. A payer is restored only when its userId is above 0,
    // so a cached payer with id 0 is not restored.
    fun restorePageCache() {
        val cache = unclearedSettingPageCaches[pageCacheKey] ?: return
        if (cache.account.isNotBlank()) {
            account = cache.account
            accountId = cache.accountId
            accountSelectedFromRoute = cache.accountSelectedFromRoute
        }
        if (cache.payer.userId > 0L) {
            payer = cache.payer
        }
        if (cache.payDate.isNotBlank()) {
            payDate = cache.payDate
        }
    }

    // Ignores anything that is not a map tagged with this page's account return event, because
    // both the event listener and the stored-result path feed it. Missing name or id keep the
    // previous value. The pay-type list is re-marked so that only items whose name equals the new
    // account are checked.
    fun applyAccountSelection(value: Any?) {
        if (value !is Map<*, *>) return
        if (value["returnEvent"]?.toString() != ACCOUNT_SELECT_EVENT) return
        val dataMap = value["data"] as? Map<*, *> ?: return

        accountSelectedFromRoute = true
        account = dataMap["name"]?.toString() ?: account
        accountId = (dataMap["id"] as? Number)?.toLong() ?: accountId

        customItems = customItems.map { it.copy(checked = it.itemName == account) }

        persistPageCache()
    }

    // A missing id becomes 0. The name falls back from nickName to name to an empty string.
    fun applyPayerSelection(value: Any?) {
        if (value !is Map<*, *>) return
        if (value["returnEvent"]?.toString() != PAYER_SELECT_EVENT) return
        val dataMap = value["data"] as? Map<*, *> ?: return

        payer = SettingContactChoice(
            userId = (dataMap["id"] as? Number)?.toLong() ?: 0L,
            portrait = dataMap["avatar"]?.toString().orEmpty(),
            name = dataMap["nickName"]?.toString() ?: dataMap["name"]?.toString().orEmpty()
        )

        persistPageCache()
    }

    // 读取选择页返回的结果
    fun consumeSelectionResults() {
        // Before init there is no cache key and no route state yet. Init calls this again after
        // restoring the cache, so a selection returned meanwhile overrides the cached values.
        if (pageCacheKey.isBlank()) return
        Uni.consumeResult(ACCOUNT_SELECT_EVENT)?.let { applyAccountSelection(it) }
        Uni.consumeResult(PAYER_SELECT_EVENT)?.let { applyPayerSelection(it) }
    }

    // Runs in the composition's coroutine scope, so it is cancelled when the page leaves
    // composition. The selection flag is checked only after loading finishes, so an account picked
    // during the load is not overwritten.
    fun initBaseData(refresh: Boolean) {
        scope.launch {
            try {
                // Uses the bookId as it is when the coroutine starts.
                val baseData = loadSettingBaseData(bookId, refresh)
                customItems = baseData.customItems
                if (!accountSelectedFromRoute) {
                    accountId = baseData.accountId
                    account = baseData.account
                }
                members = baseData.members
            } catch (e: Exception) {
                // Failures are only logged. The page keeps its current account and empty lists.
                logger.error("initBaseData failed", e)
            }
        }
    }

    // Needs at least one open entry. The loading flag blocks a second submit while a request is in
    // flight.
    fun submitCloseOff() {
        if (total <= 0 || loading) return
        scope.launch {
            loading = true
            try {
                closeOffUncleared(
                    bookId = bookId,
                    type = type,
                    status = status,
                    item = item,
                    person = person,
                    startDate = startDate,
                    endDate = endDate,
                    account = account,
                    accountId = accountId,
                    payer = payer,
                    payDate = payDate,
                    callbackId = callbackId
                )
                // The cache entry is dropped only on success. On failure closeOffUncleared has
                // already shown a toast, and the page stays with its cache intact.
                unclearedSettingPageCaches.remove(pageCacheKey)
                onBack()
            } catch (e: Exception) {
                logger.error("closeOff failed", e)
            } finally {
                loading = false
            }
        }
    }

    // The listeners and the lifecycle observer below are registered once per lifecycle owner.
    // Going through these updated references makes them call the functions from the latest
    // composition rather than the first one.
    val latestApplyAccountSelection by rememberUpdatedState(::applyAccountSelection)
    val latestApplyPayerSelection by rememberUpdatedState(::applyPayerSelection)
    val latestConsumeSelectionResults by rememberUpdatedState(::consumeSelectionResults)

    // Order matters: route state first, then the cache key, then cached user choices, then
    // returned selections, then base data. Each later step may override the earlier ones.
    LaunchedEffect(params) {
        if (initialized) return@LaunchedEffect

        val initialState = params.toUnclearedSettingRouteState()

        // Invalid parameters show a failure toast and leave the page without initialising
        // anything.
        if (!initialState.valid) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }

        initialized = true
        bookId = bookService.getBookId()

        // The key is derived before restorePageCache and consumeSelectionResults, which both need
        // it.
        pageCacheKey = initialState.toCacheKey(bookId)

        type = initialState.type
        total = initialState.total
        amountText = initialState.amountText

        status = initialState.status
        item = initialState.item
        person = initialState.person
        startDate = initialState.startDate
        endDate = initialState.endDate
        callbackId = initialState.callbackId

        payer = initialState.payer

        val initPayDate = initialState.payDate

        // A blank route pay date defaults to now, in the form date, space, time, which displayDate
        // later splits at the space.
        payDate = if (initPayDate.isBlank()) "${todayDate()} ${currentTime()}" else initPayDate

        restorePageCache()

        consumeSelectionResults()

        initBaseData(false)
    }

    // Selector results can arrive two ways: as events while this page is registered, or as stored
    // results read when the page resumes after the selector closes. Both end in the same apply
    // functions.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                latestConsumeSelectionResults()
            }
        }
        val accountListener: (Any?) -> Unit = { latestApplyAccountSelection(it) }
        val payerListener: (Any?) -> Unit = { latestApplyPayerSelection(it) }
        Uni.on(ACCOUNT_SELECT_EVENT, accountListener)
        Uni.on(PAYER_SELECT_EVENT, payerListener)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removes the observer and both listeners, so a disposed page stops receiving
            // selections.
            lifecycleOwner.lifecycle.removeObserver(observer)
            Uni.off(ACCOUNT_SELECT_EVENT, accountListener)
            Uni.off(PAYER_SELECT_EVENT, payerListener)
        }
    }

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(color_F0F0F0)
    ) {
        // The text button in the bar and the bottom button both call submitCloseOff, so both are
        // subject to the same guards.
        NavBar(
            title = "全部结清",
            onBackClick = onBack,
            rightButton = {
                Text(
                    text = "结清",
                    color = color_333333,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable { submitCloseOff() }
                )
            }
        )
        Row(modifier = Modifier.fillMaxWidth().height(40.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Spacer(modifier = Modifier.weight(1f))
            // Shows the amount text as received from the route, without reformatting. Type 0 uses
            // the unpaid wording, and any other type uses the unreceived wording.
            Text(
                text = "剩余未${if (type == 0) "付" else "收"}款总计${amountText}元",
                color = tipColor(),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Text(
                text = "共${total}项",
                color = tipColor(),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 10.dp)

            )

            Spacer(modifier = Modifier.weight(1f))
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Passes the current account, id, type and loaded pay types to the selector, and the
            // return event tag that applyAccountSelection checks for.
            SettingChoiceRow(
                accountTitle(),
                color_FFFFFF,
                color_DCDCDC,
                color_000000,
                color_8B8B8B,
                onClick = {
                    onNavigate(
                        PAYTYPE_SELECTOR_ROUTE,
                        mapOf(
                            "bookId" to bookId,
                            "account" to account,
                            "accountId" to accountId,
                            "type" to type,
                            "customItems" to customItems,
                            "returnEvent" to ACCOUNT_SELECT_EVENT
                        )
                    )
                }
            ) {
                Text(
                    text = account,
                    color = if (account.isBlank()) color_8B8B8B else color_000000,
                    fontSize = 15.sp
                )
            }

            // The payer row is 51 dp high instead of the default 50 dp. The current payer id is
            // passed so the member selector can mark it.
            SettingChoiceRow(
                payerTitle(),
                color_FFFFFF,
                color_DCDCDC,
                color_000000,
                color_8B8B8B,
                51,
                {
                    onNavigate(
                        MEMBER_SELECTOR_ROUTE,
                        mapOf(
                            "bookId" to bookId,
                            "type" to type,
                            "selectedId" to payer.userId,
                            "returnEvent" to PAYER_SELECT_EVENT
                        )
                    )
                }
            ) {
                Text(
                    text = payer.name.orEmpty(),
                    color = color_000000,
                    fontSize = 15.sp
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(color_FFFFFF)
                    .clickable {
                        // The picker opens on the date part only. The confirmed label replaces the
                        // whole pay date and is cached right away.
                        controller.open(DatePickerOptions(value = displayDate(), onConfirm = { selected ->
                            payDate = selected.label
                            persistPageCache()
                        }))
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = payDateTitle(),
                    color = color_000000,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(start = 15.dp)
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = displayDate(),
                    color = color_000000,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )

                Icon(
                    "\ueab5",
                    14f,
                    color_000000,
                    modifier = Modifier.padding(start = 8.dp, end = 15.dp))
            }

        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = color_DCDCDC,
        )

        // 确定结清按钮
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(color_FFFFFF)
                .navigationBarsPadding()
                .height(54.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(color_C40000)
                    .clickable { submitCloseOff() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "确定结清",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Placed inside the page so that controller.open above has a picker to show.
        LabelDatePicker(controller)
    }
}

/**
 * Built from the logged-in user. Its id or name may be empty, which callers check before using it.
 */
private fun defaultPayer(): SettingContactChoice {
    val user = userService.getUser()
    return SettingContactChoice(user.userId, user.nickname, user.portraitUrl)
}

/**
 * Returns an empty list when the book id or the user id is not above 0, on a non-200 response, and
 * on any exception. The page therefore never sees a load error from here.
 */
private suspend fun loadPayTypes(bookId: Long): List<SettingCustomItem> {
    if (bookId <= 0L) return emptyList()
    // Falls back to the runtime user id when the stored user has none.
    val userId = userService.getUser().userId.takeIf { it > 0L } ?: userService.runtimeUserId
    if (userId <= 0L) return emptyList()
    return runCatching {
        withContext(Dispatchers.IO) {
            val result = httpManager.post<Map<String, Any?>>(
                "customItem/get/items",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "itemType" to "payType",
                    "parent" to "",
                ),
            )
            // For example, items with ids (5,"A"), (5,"B"), (0,"C"), (0,"C") keep (5,"A") and a
            // single (0,"C"). The first occurrence wins.
            if (result.responseCode() != 200) return@withContext emptyList()
            // Duplicates are dropped by id, or by name when the item has no id.
            result["data"].extractPayTypeItems()
                .distinctBy { if (it.id > 0L) "id:${it.id}" else "name:${it.itemName}" }
        }
    }.getOrElse { emptyList() }
}

/**
 * Without a valid book only the current user is offered, and only when that user has an id or a
 * name.
 */
private suspend fun loadMembers(bookId: Long): List<SettingContactChoice> {
    if (bookId <= 0L) {
        return listOf(defaultPayer()).filter { it.userId > 0L || it.name.isNotBlank() }
    }

    val loaded = runCatching {
        withContext(Dispatchers.IO) {
            // The display name falls back from name to nickname to realname, then is trimmed.
            // Entries with neither an id above 0 nor a name are dropped.
            bookContactService.getContactsV2(bookId).mapNotNull { member ->
                val name = member.name.ifBlank { member.nickname }
                    .ifBlank { member.realname }
                    .trim()
                if (member.userId <= 0L && name.isBlank()) return@mapNotNull null
                SettingContactChoice(
                    member.userId,
                    name,
                    member.portrait
                )
            }
        }
    }.getOrElse { emptyList() }

    // Default payer first, then contacts whose user id is not listed yet.
    val result = mutableListOf<SettingContactChoice>()
    defaultPayer().let { payer ->
        if (payer.userId > 0L || payer.name.isNotBlank()) result.add(payer)
    }
    // A contact is skipped only when a listed entry has the same id above 0. For example, with the
    // current user as id 9, contacts 9, 4 and two with id 0 give 9, 4, 0, 0.
    loaded.forEach { item ->
        if (result.none { it.userId > 0L && it.userId == item.userId }) {
            result.add(item)
        }
    }
    return result
}

/**
 * Result of one load: the pay types, the default account taken from the first of them, and the
 * members.
 */
private class SettingBaseData(
    val customItems: List<SettingCustomItem>,
    val accountId: Long,
    val account: String,
    val members: List<SettingContactChoice>
)

// The account defaults to the first pay type; a refresh shows the loading dialog.
private suspend fun loadSettingBaseData(bookId: Long, refresh: Boolean): SettingBaseData {
    /**
     * The finally block hides the loading dialog even when loading throws. The two loads run one
     * after the other.
     */
    if (refresh) Uni.showLoading(loadingText)
    try {
        val items = loadPayTypes(bookId)
        val first = items.firstOrNull()
        // With no pay types the account falls back to id 0 and the default name. A first item with
        // a blank name keeps its id but takes the default name.
        return SettingBaseData(items, first?.id ?: 0L, first?.itemName?.ifBlank { "其他" } ?: "其他", loadMembers(bookId))
    } finally {
        if (refresh) Uni.hideLoading()
    }
}

// A failure shows its toast and throws, so the caller keeps the page and its cache.
private suspend fun closeOffUncleared(
    bookId: Long,
    type: Int,
    status: String,
    item: String,
    person: SettingContactChoice,
    startDate: String,
    endDate: String,
    account: String,
    accountId: Long,
    payer: SettingContactChoice,
    payDate: String,
    callbackId: String
) {
    // Uses the same fallback to the runtime user id as loadPayTypes.
    val userId = getUserService().user.userId.takeIf { it > 0L } ?: getUserService().runtimeUserId
    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast(paramErrorText)
        throw IllegalStateException(paramErrorText)
    }
    // The dialog covers only the request and is hidden before the response code is checked.
    Uni.showLoading(loadingText)
    val response = try {
        withContext(Dispatchers.IO) {
            // callbackId is not part of the payload. It is used only for the refresh event below.
            postCloseOff(
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "type" to type,
                    "status" to status,
                    "item" to item,
                    "person" to person.toPayload(),
                    "startDate" to startDate,
                    "endDate" to endDate,
                    "account" to account,
                    "accountId" to accountId,
                    "payer" to payer.toPayload(),
                    "payDate" to payDate,
                )
            )
        }
    } catch (e: Exception) {
        // Network and other request exceptions show a generic error and are rethrown to
        // submitCloseOff.
        Uni.showFailToast(closeOffNetworkError)
        throw e
    } finally {
        Uni.hideLoading()
    }
    if (response.responseCode() != 200) {
        // Shows the server message, or the default error text when there is none.
        val message = response.responseMsg(closeOffDefaultError)
        Uni.showFailToast(message)
        throw IllegalStateException(message)
    }
    Uni.showSuccessToast(closeOffToastAll)
    // A sticky event lets a listener that registers later still receive the refresh for this
    // callback id.
    if (callbackId.isNotBlank()) {
        // The refresh event carries the type and a timestamp.
        EventUtil.fireSticky(callbackId, mapOf("refresh" to true, "type" to type, "timestamp" to System.currentTimeMillis()))
    }
    // Holds the caller for one second after the success toast before it clears the cache and goes
    // back.
    delay(1000L)
}

private const val paramErrorText: String = "账本参数异常"

private const val closeOffToastAll: String = "已全部结清"

private const val closeOffDefaultError: String = "操作失败，请稍后重试"

private const val closeOffNetworkError: String = "网络异常，请稍后再试"

private const val loadingText: String = "加载中..."

/**
 * The whole row is clickable. The title sits on the left, the caller's content on the right, and a
 * divider at the bottom.
 */
@Composable
private fun SettingChoiceRow(
    title: String,
    sectionBackground: Color,
    lineColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    height: Int = 50,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(sectionBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Takes the height left above the divider, so the height parameter sets the size of the
        // whole row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.padding(start = 15.dp),
                text = title,
                color = textColor,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                content = { content() }
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
    }
}

/**
 * Accepts the state either directly in the map, under "param", or under a "data" entry at either
 * level. For example, {"param": {"data": {"type": 1, "total": 3}}} gives type 1 and total 3. Any
 * type other than 1 becomes 0.
 */
private fun Map<String, Any?>.toUnclearedSettingRouteState(): UnclearedSettingRouteState {
    val param = get("param")
    // A "param" entry that is present but not a map carries no usable state.
    if (param != null && param.asMap() == null) return UnclearedSettingRouteState(valid = false)
    val root = param.asMap() ?: this
    val data = root["data"].asMap() ?: root
    return UnclearedSettingRouteState(
        type = if (data["type"].asInt() == 1) 1 else 0,
        total = data["total"].asInt(),
        amountText = data["amount"].parseAmountText(),
        status = data["status"].asString(),
        item = data["item"].asString(),
        person = data["person"].asContactChoice(),
        startDate = data["startDate"].asString(),
        endDate = data["endDate"].asString(),
        callbackId = data["callbackId"].asString().trim().ifBlank { data["event"].asString().trim() },
        payer = data["payer"].asContactChoice(),
        payDate = data["payDate"].asString()
    )
}

/**
 * Pages with a callback id share a cache key by that id. Otherwise the route fields form the key.
 * For example, book 7 with type 0, total 3, amount "12.50", status "a" and empty item and dates
 * gives "uncleared_setting_7_0_3_12.50_a___".
 */
private fun UnclearedSettingRouteState.toCacheKey(bookId: Long): String {
    val identity = callbackId.ifBlank {
        listOf(type, total, amountText, status, item, startDate, endDate).joinToString("_")
    }
    return "uncleared_setting_${bookId}_$identity"
}
