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
 * Survives this composable leaving composition, so the account, payer and pay date picked here
 * come back when the page is rebuilt with the same route state and book. An entry is dropped only
 * after a successful close-off.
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

    val isDarkMode by displayService.isDarkMode().collectAsState()

    val controller = remember { DatePickerController() }

    val color_F0F0F0 = colorResource(R.color.color_F0F0F0)
    val color_FFFFFF = colorResource(R.color.color_FFFFFF)
    val color_DCDCDC = colorResource(R.color.color_DCDCDC)
    val color_000000 = colorResource(R.color.color_000000)
    val color_333333 = colorResource(R.color.color_333333)
    val color_8B8B8B = colorResource(R.color.color_8B8B8B)
    val color_C40000 = colorResource(R.color.color_C40000)

    // The success colour has a lighter variant in dark mode.
    val successColor = Color(if (isDarkMode) 0xFF4FCB6A else 0xFF279F45)

    var initialized by remember { mutableStateOf(false) }

    var type by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var amountText by remember { mutableStateOf("0") }

    var bookId by remember { mutableLongStateOf(0L) }
    var status by remember { mutableStateOf<String>("") }
    var item by remember { mutableStateOf("") }

    var person by remember { mutableStateOf(SettingContactChoice()) }
    var startDate by remember { mutableStateOf("") }
    var endDate by remember { mutableStateOf("") }

    var callbackId by remember { mutableStateOf("") }

    var payer by remember { mutableStateOf(SettingContactChoice()) }

    var payDate by remember { mutableStateOf("") }

    // Shown until the cache or base data supplies an account.
    var account by remember { mutableStateOf("其他") }

    var accountId by remember { mutableLongStateOf(0L) }

    var customItems by remember { mutableStateOf<List<SettingCustomItem>>(emptyList()) }

    var members by remember { mutableStateOf<List<SettingContactChoice>>(emptyList()) }
    var accountSelectedFromRoute by remember { mutableStateOf(false) }

    var loading by remember { mutableStateOf(false) }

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

    // Type 0 is the paying side; every other type uses the receiving wording.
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

    // Shows only the date part. "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd"; a value with no space
    // is shown whole.
    fun displayDate(): String = payDate.substringBefore(" ")

    // Only type 1 gets the success colour; type 0 and any other value use red.
    fun tipColor(): Color = if (type == 1) successColor else color_C40000

    fun persistPageCache() {
        // A blank key means init has not run yet, so nothing is stored.
        if (pageCacheKey.isBlank()) return
        unclearedSettingPageCaches[pageCacheKey] = UnclearedSettingPageCache(
            account = account,
            accountId = accountId,
            payer = payer,
            payDate = payDate,
            accountSelectedFromRoute = accountSelectedFromRoute
        )
    }

    fun restorePageCache() {
        val cache = unclearedSettingPageCaches[pageCacheKey] ?: return
        // Each field is restored only if the cache holds a usable value: a non-blank account name,
        // a payer id above zero, a non-blank pay date.
        if (cache.account.isNotBlank()) {
            account = cache.account
            accountId = cache.accountId
            accountSelectedFromRoute = cache.accountSelectedFromRoute
        }
        if (cache.payer.id > 0L) {
            payer = cache.payer
        }
        if (cache.payDate.isNotBlank()) {
            payDate = cache.payDate
        }
    }

    fun applyAccountSelection(value: Any?) {
        if (value !is Map<*, *>) return
        // Uni results are maps tagged with returnEvent; results for any other event are ignored.
        if (value["returnEvent"]?.toString() != ACCOUNT_SELECT_EVENT) return
        val dataMap = value["data"] as? Map<*, *> ?: return

        // Marks the account as chosen by the user, so a later base-data load cannot replace it
        // with the default account.
        accountSelectedFromRoute = true
        account = dataMap["name"]?.toString() ?: account
        // A missing or non-numeric id keeps the previous accountId while the name may still
        // change.
        accountId = (dataMap["id"] as? Number)?.toLong() ?: accountId

        // Exactly the custom items whose name equals the new account are marked checked, matched
        // by name rather than id.
        customItems = customItems.map { it.copy(checked = it.name == account) }

        persistPageCache()
    }

    fun applyPayerSelection(value: Any?) {
        if (value !is Map<*, *>) return
        if (value["returnEvent"]?.toString() != PAYER_SELECT_EVENT) return
        val dataMap = value["data"] as? Map<*, *> ?: return

        // A missing id becomes 0L, and restorePageCache skips a cached payer with that id. The
        // name prefers nickName, then name, then empty.
        payer = SettingContactChoice(
            id = (dataMap["id"] as? Number)?.toLong() ?: 0L,
            avatarId = dataMap["avatar"]?.toString(),
            name = dataMap["nickName"]?.toString() ?: dataMap["name"]?.toString().orEmpty()
        )

        persistPageCache()
    }

    // 读取选择页返回的结果
    fun consumeSelectionResults() {
        // Until init has set the key, results stay queued in Uni. Init consumes them after
        // restoring the cache, so a newer pick is not overwritten by the older cached one.
        if (pageCacheKey.isBlank()) return
        Uni.consumeResult(ACCOUNT_SELECT_EVENT)?.let { applyAccountSelection(it) }
        Uni.consumeResult(PAYER_SELECT_EVENT)?.let { applyPayerSelection(it) }
    }

    fun initBaseData(refresh: Boolean) {
        scope.launch {
            try {
                // Uses the payer and bookId as they are when the coroutine starts.
                val baseData = loadSettingBaseData(payer, bookId, refresh)
                customItems = baseData.customItems
                // Keeps an account picked in the selector (or restored with that flag) over the
                // default from base data.
                if (!accountSelectedFromRoute) {
                    accountId = baseData.accountId
                    account = baseData.account
                }
                members = baseData.members
            } catch (e: Exception) {
                // On failure the previous items, account and members stay as they were.
                logger.error("initBaseData failed", e)
            }
        }
    }

    fun submitCloseOff() {
        // Nothing is sent when there are no items to settle or a request is already running.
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
                // On success the cache entry goes, so the next visit starts from route values. On
                // failure it is kept and the page stays open.
                unclearedSettingPageCaches.remove(pageCacheKey)
                onBack()
            } catch (e: Exception) {
                logger.error("closeOff failed", e)
            } finally {
                loading = false
            }
        }
    }

    // The DisposableEffect below is keyed only on the lifecycle owner and is not re-run on
    // recomposition. These holders make its long-lived listeners call the functions from the
    // latest composition.
    val latestApplyAccountSelection by rememberUpdatedState(::applyAccountSelection)
    val latestApplyPayerSelection by rememberUpdatedState(::applyPayerSelection)
    val latestConsumeSelectionResults by rememberUpdatedState(::consumeSelectionResults)

    LaunchedEffect(params) {
        // Runs once per page; a later change of params does not reset state the user has already
        // edited.
        if (initialized) return@LaunchedEffect

        val initialState = toUnclearedSettingRouteState(params)

        // Route state it cannot use closes the page with a toast before any state or cache key is
        // set.
        if (!initialState.valid) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }

        initialized = true
        // The book id comes from bookService, not from the route params, and is part of the cache
        // key.
        bookId = bookService.getBookId()

        pageCacheKey = toCacheKey(initialState, bookId)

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

        // With no pay date in the route, it defaults to now as "yyyy-MM-dd HH:mm:ss".
        payDate = if (initPayDate.isBlank()) "${todayDate()} ${currentTime()}" else initPayDate

        // Order matters: route values first, then cached picks override them, then pending
        // selector results override the cache, and only then is base data loaded. Base data skips
        // the account once a selector has set it.
        restorePageCache()

        consumeSelectionResults()

        initBaseData(false)
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // Results posted while the page was in the background are picked up when it
                // returns to the foreground.
                latestConsumeSelectionResults()
            }
        }
        // The lambdas are kept in vals so the very same instances are handed to Uni.off on
        // dispose.
        val accountListener: (Any?) -> Unit = { latestApplyAccountSelection(it) }
        val payerListener: (Any?) -> Unit = { latestApplyPayerSelection(it) }
        Uni.on(ACCOUNT_SELECT_EVENT, accountListener)
        Uni.on(PAYER_SELECT_EVENT, payerListener)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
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
        NavBar(
            title = "全部结清",
            onBack = onBack,
            rightContent = {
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
                            "selectedId" to payer.id,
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
                        // The picker opens on the current pay date, and a pick is cached at once
                        // so it survives the page being rebuilt.
                        controller.show(payDate) { selected ->
                            payDate = selected
                            persistPageCache()
                        }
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

        LabelDatePicker(controller)
    }
}

/**
 * Process-wide store shared by every page instance and kept across navigation, so a reopened page
 * with the same key gets back its account, payer and date. Concurrent map because writes can come
 * from any thread.
 */
private val unclearedSettingPageCaches = ConcurrentHashMap<String, UnclearedSettingPageCache>()

private fun noOpAction() = Unit

private fun ignoreResult(route: String, data: Map<String, Any?>) = Unit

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

private fun todayDate(): String = LocalDate.now().format(DateTimeFormatter.ISO_DATE)

private fun currentTime(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/**
 * Keeps only the text before the first space, dropping any time part. A blank value shows today's
 * ISO date instead.
 */
private fun MutableState<String>.displayDate(): String =
    readPayDate().trim().split(" ").firstOrNull()?.takeIf(String::isNotBlank) ?: todayDate()

private fun defaultPayer(): SettingContactChoice {
    val user = userService.getUser()
    return SettingContactChoice(user.userId, user.nickname, user.portraitUrl)
}

private fun savePageCache(
    cacheKey: MutableState<String>,
    accountName: MutableState<String>,
    accountId: MutableLongState,
    payer: MutableState<SettingContactChoice>,
    payDate: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
) {
    val key = cacheKey.readCacheKey()
    // A blank key means the page cannot be identified, so nothing is stored.
    if (key.isBlank()) return
    unclearedSettingPageCaches[key] = UnclearedSettingPageCache(
        account = accountName.readAccountName(),
        accountId = accountId.readAccountId(),
        payer = payer.readPayerChoice(),
        payDate = payDate.readPayDate(),
        accountSelectedFromRoute = accountSelectedFromRoute.readAccountFromRoute(),
    )
}

private fun restorePageCache(
    cacheKey: MutableState<String>,
    accountName: MutableState<String>,
    accountId: MutableLongState,
    accountSelectedFromRoute: MutableState<Boolean>,
    payer: MutableState<SettingContactChoice>,
    payDate: MutableState<String>,
) {
    val key = cacheKey.readCacheKey()
    // Restoring mirrors saving. No key or no entry leaves the current state as it is.
    if (key.isBlank()) return
    val cache = unclearedSettingPageCaches[key] ?: return
    // The account is restored only when it first came from the route. Otherwise the live account
    // list decides it.
    if (cache.accountSelectedFromRoute) {
        accountName.writeAccountName(cache.account.ifBlank { accountName.readAccountName() })
        accountId.writeAccountId(cache.accountId)
        accountSelectedFromRoute.writeAccountFromRoute(true)
    }
    // A cached payer with no positive id and a blank name counts as empty, and the current payer
    // is kept.
    val cachedPayer = cache.payer.takeIf { it.userId > 0L || it.name.isNotBlank() }
    payer.writePayer(cachedPayer ?: payer.readPayerChoice())
    // A blank cached date keeps the current one.
    payDate.writePayDate(cache.payDate.ifBlank { payDate.readPayDate() })
}

/**
 * Match order is positive id, then trimmed name, then the first item as fallback, so the id wins
 * when both are set.
 */
private fun MutableState<List<SettingCustomItem>>.syncAccountById(
    accountId: MutableLongState,
    accountName: MutableState<String>,
    accounts: List<SettingCustomItem> = readAccountItems(),
) {
    // An empty list changes neither the name nor the id.
    if (accounts.isEmpty()) return
    if (accountId.readAccountId() > 0L) {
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
        // A blank item name is shown as "其他", while the item's id is still taken.
        accountName.writeAccountName(it.itemName.ifBlank { "其他" })
        accountId.writeAccountId(it.id)
    }
}

private fun MutableState<List<SettingCustomItem>>.accountBalance(
    accountId: MutableLongState,
    accountName: MutableState<String>,
): Double =
    readAccountItems().firstOrNull {
        // A positive id takes precedence over the name. No match gives a balance of 0.0.
        if (accountId.readAccountId() > 0L) it.id == accountId.readAccountId() else it.itemName == accountName.readAccountName()
    }?.balance ?: 0.0

/**
 * Direction 0 is expense and any other value is income.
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

private suspend fun loadPayTypes(bookId: Long): List<SettingCustomItem> {
    if (bookId <= 0L) return emptyList()
    // Falls back to runtimeUserId when the stored user has no positive id.
    val userId = userService.getUser().userId.takeIf { it > 0L } ?: userService.runtimeUserId
    if (userId <= 0L) return emptyList()
    // Any exception, including network errors, yields an empty list instead of propagating.
    return runCatching {
        withContext(Dispatchers.IO) {
            val result = httpManager.post(
                api = "customItem/get/items",
                params = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "itemType" to "payType",
                    "parent" to "",
                ),
            )
            // Non-200 responses are treated as having no items.
            if (result.responseCode() != 200) return@withContext emptyList()
            // Duplicates are dropped by id, or by name when the item has no id.
            result["data"].extractPayTypeItems()
                .distinctBy { if (it.id > 0L) "id:${it.id}" else "name:${it.itemName}" }
        }
    }.getOrElse { emptyList() }
}

private suspend fun loadMembers(bookId: Long): List<SettingContactChoice> {
    if (bookId <= 0L) {
        return listOf(defaultPayer()).filter { it.userId > 0L || it.name.isNotBlank() }
    }

    val loaded = runCatching {
        withContext(Dispatchers.IO) {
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
    // Contacts with userId 0 never match an existing entry, so each one is added, even when two
    // share a name.
    loaded.forEach { item ->
        if (result.none { it.userId > 0L && it.userId == item.userId }) {
            result.add(item)
        }
    }
    return result
}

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
        // Unlike the member filters, a payer here needs both a positive id and a non-blank name,
        // or it is reset to the default.
        if (readPayer(payer).userId <= 0L || readPayer(payer).name.isBlank()) {
            writePayer(payer, defaultPayer())
        }
        // The default payer is still applied when there is no book; only the loading is skipped.
        if (readBookId(bookId) <= 0L) return@launch
        if (showLoading) {
            Uni.showLoading("加载中...")
        }
        try {
            val dbData = loadPayTypes(readBookId(bookId))
            writeCustomItems(customItems, dbData)
            // An account chosen on the route is kept instead of being overwritten by the stored
            // one.
            if (!readAccountSelectedFromRoute(accountSelectedFromRoute)) {
                syncAccountById(customItems, accountId, account, dbData)
            }
            // loadMembers turns service failures into an empty list, but a throw from loadPayTypes
            // skips member loading entirely.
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
    // The same fallback name is written to both the account and the upserted item, so the shown
    // account matches its list entry.
    val nextAccount = typed.itemName.ifBlank { "其他" }
    // This flag stops a later initBaseData from replacing the choice via syncAccountById.
    writeAccountSelectedFromRoute(accountSelectedFromRoute, true)
    writeAccount(account, nextAccount)
    writeAccountId(accountId, typed.id)
    writeCustomItems(customItems, upsertPayType(readCustomItems(customItems), typed.copy(itemName = nextAccount)))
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
    // A choice with neither id nor name is ignored, so the current payer and cache stay as they
    // are.
    if (choice.userId > 0L || choice.name.isNotBlank()) {
        writePayer(payer, choice)
        savePageCache(cacheKey, account, accountId, payer, cachePayloadJson, accountSelectedFromRoute)
    }
}

private fun consumeSelectionResults(
    cacheKey: MutableState<String>,
    accountSelectedFromRoute: MutableState<Boolean>,
    account: MutableState<String>,
    accountId: MutableLongState,
    customItems: MutableState<List<SettingCustomItem>>,
    payer: MutableState<SettingContactChoice>,
    cachePayloadJson: MutableState<String>
) {
    // Without a cache key, neither event is consumed, so both wait for a later call.
    if (readCacheKey(cacheKey).isBlank()) return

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

private const val unclearedSettingEventPrefix: String = "autobook_uncleared_setting_"

private const val unclearedSettingEventAccount: String =
    "${unclearedSettingEventPrefix}account"

private const val unclearedSettingEventPayer: String = "${unclearedSettingEventPrefix}payer"

/**
 * Holds saved form state per page cache key and is safe for concurrent access.
 */
private val unclearedSettingPageCaches =
    ConcurrentHashMap<String, UnclearedSettingPageCache>()

private const val paramErrorText: String = "账本参数异常"

private const val closeOffToastAll: String = "已全部结清"

private const val closeOffDefaultError: String = "操作失败，请稍后重试"

private const val closeOffNetworkError: String = "网络异常，请稍后再试"

private const val loadingText: String = "加载中..."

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
        // A book id of zero or less is rejected before navigating.
        Uni.showFailToast(paramErrorText)
    } else {
        // callbackId and event share one name, so the selector's reply can be matched to this
        // page.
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
                    // The stored pay date is the picked day followed by the current time of day. A
                    // blank label is ignored.
                    setPayDate(payDate, "$label ${currentTime()}")
                    // The form is saved after each pick so the chosen date survives leaving and
                    // reopening the page.
                    savePageCache(startDate, endDate, bookId, payer, payDate, submitting)
                }
            },
        ),
    )
}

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
        // Re-entry guard: while a close-off is in flight, further calls return without doing
        // anything.
        Unit
    } else {
        // Falls back to the runtime user id when the stored user has none
        val userId = getUserService().user.userId.takeIf { it > 0L } ?: getUserService().runtimeUserId
        // Both the book id and the resolved user id must be positive; otherwise the request is
        // never sent.
        if (readBookId(bookId) <= 0L || userId <= 0L) {
            Uni.showFailToast(paramErrorText)
        } else {
            scope.launch {
                // The flag is set inside the coroutine and cleared only in the finally block
                // below, so it covers the whole request, including the failure paths.
                setSubmitting(submitting, true)
                Uni.showLoading(loadingText)
                try {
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
                    // The request runs on the IO dispatcher so the caller's thread is not blocked
                    // while waiting.
                    val response =
                        withContext(Dispatchers.IO) {
                            closeOffResponse(params)
                        }
                    // Loading is hidden on each path before its toast. The finally block does not
                    // hide it.
                    Uni.hideLoading()
                    // Only code 200 counts as success. Any other code shows the server message, or
                    // the default error when there is none.
                    if (responseCode(response) == 200) {
                        Uni.showSuccessToast(closeOffToastAll)
                        if (readCallbackId(callbackId).isNotBlank()) {
                            // The refresh event goes only to a non-blank callbackId. It carries
                            // the type and a timestamp.
                            EventUtil.fireSticky(
                                readCallbackId(callbackId),
                                mapOf(
                                    "refresh" to true,
                                    "type" to readType(type),
                                    "timestamp" to System.currentTimeMillis(),
                                ),
                            )
                        }
                        if (readPageCacheKey(pageCacheKey).isNotBlank()) {
                            // The saved form is dropped after a successful close-off, so reopening
                            // the page starts fresh.
                            unclearedSettingPageCaches.remove(readPageCacheKey(pageCacheKey))
                        }
                        // Waits one second so the success toast is visible before leaving the
                        // page.
                        delay(1000L)
                        onBack()
                    } else {
                        Uni.showFailToast(responseMsg(response, closeOffDefaultError))
                    }
                } catch (throwable: Throwable) {
                    // An exception from building or sending the request lands here and always
                    // shows the network-error toast. Only the exception message is logged.
                    Uni.hideLoading()
                    logger.error("[UnclearedSetting] closeOff error", throwable.message.orEmpty())
                    Uni.showFailToast(closeOffNetworkError)
                } finally {
                    // Runs on success, on a non-200 code and on an exception, so the page never
                    // stays locked.
                    setSubmitting(submitting, false)
                }
            }
        }
    }
}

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
        // With nothing selected, a toast is shown and no confirmation dialog opens.
        Uni.showToast("暂无可结清账单")
    } else {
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
        // Only an explicit confirm submits; cancelling or dismissing the dialog does nothing.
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

@Route(
  path = "pages/book/uncleared/setting"
)
@Composable
fun BookUnclearedSettingPage(route: NavigationRoute) {
  // Both the top-bar action and the bottom button come here; submitCloseOff runs only when the
  // modal reports confirm.
  fun onSure() {
    showCloseOffModal { result ->
      if (result.confirm) {
        submitCloseOff()
      }
    }
  }

  // Keyed on lifecycleOwner: a new owner disposes the old listeners and observer before
  // registering them again.
  DisposableEffect(lifecycleOwner) {
    // The returned listener ids are kept so onDispose removes exactly these two listeners.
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
    lifecycleOwner.lifecycle.addObserver(observer)
    // Every registration made above is undone here, so the listeners and the observer never
    // outlive the page or pile up when the effect restarts.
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
      Text(
        text = accountName,
        modifier = Modifier.widthIn(max = 105.dp),
        color = textColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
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
      // With a blank portrait the row starts straight with the name.
      if (contact.portrait.isNotBlank()) {
        Box(
          modifier = Modifier.padding(end = 6.dp).size(35.dp),
          contentAlignment = Alignment.Center
        ) {
          // Box stacks children in order, so this 35dp backdrop is drawn first and the 32dp
          // thumbnail sits centred over it, leaving 1.5dp showing on each side.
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

    SettingConfirmButton(onClick = { onSure() })
  }
}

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
        // weight(1f) keeps the fixed-height row above the divider, pinning the divider to the
        // bottom.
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
            // Pushes the trailing content to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                content = { content() }
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
    }
}

@Composable
private fun ArrowRight() {
    Icon(
        name = "\ueac3",
        size = 14f,
        color = colorResource(R.color.color_8B8B8B),
        modifier = Modifier.padding(start = 10.dp, end = 15.dp)
    )
}

private fun Map<String, Any?>.toUnclearedSettingRouteState(): UnclearedSettingRouteState {
    val param = get("param")
    // A "param" entry that is present but not a map carries no usable state.
    if (param != null && param.asMap() == null) return UnclearedSettingRouteState(loading = false)
    // Accepts both shapes: values wrapped in a "param" map, or given directly at the top level. An
    // optional nested "data" map is used when present.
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
 * Identity prefers callbackId. Otherwise it joins the filter fields, e.g. type 1, total 3,
 * amountText "12.50", status "a", item "b", startDate "s", endDate "e" gives "1_3_12.50_a_b_s_e".
 * person, payer and payDate are not part of it, so states that differ only in those share a key.
 */
private fun UnclearedSettingRouteState.toCacheKey(bookId: Long): String {
    val identity = callbackId.ifBlank {
        listOf(type, total, amountText, status, item, startDate, endDate).joinToString("_")
    }
    return "uncleared_setting_${bookId}_$identity"
}
