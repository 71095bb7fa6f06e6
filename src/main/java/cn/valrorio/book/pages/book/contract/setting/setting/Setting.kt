/*
 * Shows the e-contract settings list for one book and keeps it in step with the server. The page
 * composable holds the book context, personal and company auth info, the omit list and the
 * contract count as remembered states. A lifecycle observer refreshes the book first and then the
 * other states on every resume, and the rows read those states. Each internal get function sends
 * one request through post and writes into the state it is given, and leaves that state as it was
 * when the request fails. The tap handlers build a route and arguments from the current states and
 * pass them to the latest navigation callback.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val logger = Logger("ContractSetting")

/**
 * 电子合同设置：实名认证、企业认证、合同余量（账本设了省略时用自己的余量），管理员还可设成员权限、默认合同、审批、发送与补充条款。
 */
@Composable
fun BookContractSettingSettingSettingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Wraps onNavigate so handlers launched earlier still reach the newest callback after
    // recomposition. A null argument map is passed on as an empty map.
    val latestOnNavigate = rememberUpdatedState<(String, Map<String, Any?>?) -> Unit> { route, args -> onNavigate(route, args.orEmpty()) }
    // A bookId from params is used only when it is positive; otherwise the service's current book
    // id is used.
    val book = remember { mutableStateOf(SettingBookContext(bookId = params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId())) }
    val contractCount = remember { mutableStateOf(0L) }
    val omits = remember { mutableStateOf(emptyList<SettingOmitItem>()) }
    val personalAuthInfo = remember { mutableStateOf(SettingPersonalAuthInfo()) }
    val corpInfo = remember { mutableStateOf(SettingCorpAuthInfo()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads when the page shows and again on coming back (after an auth, a purchase or a setting).
    DisposableEffect(lifecycleOwner) {
        // Each resume runs all loads one after another in a single coroutine. loadBook runs first
        // because the later loads read book.value, including the owner and roles it sets.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                book.value = loadBook(book.value.bookId)
                loadPersonalAuthInfo(book.value, personalAuthInfo)
                loadCorpInfo(book.value, corpInfo)
                loadOmits(book.value, omits)
                loadContractCount(book.value, contractCount)
            }
        }
        // A lifecycle that is already resumed dispatches ON_RESUME to a newly added observer, so
        // the first load also runs from here.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resumes after the page leaves composition from
        // launching loads.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Gates the five admin rows below, covering members' permissions, defaults, approval, sending
    // and supplementary clauses.
    val manager = book.value.manageContract || book.value.managerRole
    val bookParams = mapOf("bookId" to book.value.bookId)
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "电子合同设置", onBackClick = onBack)
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            val personal = personalAuthInfo.value
            // The user counts as verified only when accountId is non-blank. That is the same test
            // onPersonalAuthTap uses to pick its route.
            SettingRow("实名认证", if (personal.accountId.isBlank()) "未认证" else "${personal.name} 已认证", personalAuthTapAction(personalAuthInfo, book, latestOnNavigate))
            // Status 1 is the only verified case. The shown name falls back to corpName when name
            // is blank.
            SettingRow("企业认证", if (corpInfo.value.status == 1) corpInfo.value.name.ifBlank { corpInfo.value.corpName } else "未认证", corpAuthTapAction(scope, book, latestOnNavigate))
            SettingRow("合同余量", "${contractCount.value}份", contractTapAction(omits, book, latestOnNavigate))
            if (manager) {
                SettingRow("使用权限", "", permissionTapAction(book, latestOnNavigate))
                // These three rows open the same type-picker route with only the bookId.
                SettingRow("默认合同", "") { onNavigate("pages/book/contract/setting/default/select", bookParams) }
                // A type's approvers are loaded by its 审批人 row and a template is sent from its preview: both through the type picker.
                SettingRow("审批设置", "") { onNavigate("pages/book/contract/setting/default/select", bookParams) }
                SettingRow("发送设置", "") { onNavigate("pages/book/contract/setting/default/select", bookParams) }
                SettingRow("补充条款", "") { onNavigate("pages/book/contract/setting/subsidiary/subsidiary", bookParams) }
            }
        }
    }
}

@Composable
private fun SettingRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 0.5.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, modifier = Modifier.weight(1f), color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp)
        // Both font sizes go through displayService, so the row text follows the app's font-size
        // setting.
        Text(text = "$value  〉", color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(14f).sp)
    }
}

/**
 * Yields the response map only when its code is 200. Any other code, or any thrown error (logged
 * with the path), yields null, and callers treat null as a reason to keep their current state.
 */
private suspend fun post(path: String, body: Map<String, Any?>): Map<String, Any?>? = try {
    withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(path, body) }.takeIf { it.responseCode() == 200 }
} catch (e: Throwable) {
    logger.error("[ContractSetting] $path error", e.message ?: "")
    null
}

/**
 * The book is read on the IO dispatcher. A missing entity gives an empty role, managerRole false
 * and an owner with userId 0.
 */
private suspend fun loadBook(bookId: Long): SettingBookContext {
    val entity = withContext(Dispatchers.IO) { bookService.getBookById(bookId) }
    // owner is stored as a JSON string. A null entity, a missing owner or unparsable text leaves
    // owner null, and the owner then becomes userId 0 with an empty phone. For example, the text
    // {"userId":12} gives userId 12 and, through optString, an empty phone.
    val owner = runCatching { JSONObject(entity?.owner.orEmpty()) }.getOrNull()
    // Any managerRole above 0 counts as a manager. For example, 0 or a missing value gives false.
    val managerRole = (entity?.managerRole ?: 0) > 0
    return SettingBookContext(
        bookId, entity?.bookRole.orEmpty(), managerRole, entity?.bookRole == "管理员" || managerRole,
        SettingBookOwner(owner?.optLong("userId") ?: 0L, owner?.optString("phone").orEmpty())
    )
}

// Contracts are paid from the book owner's balance unless the owner set the book to omit it; then the user's own is used.
private fun payerOf(omits: MutableState<List<SettingOmitItem>>, book: SettingBookContext): Long =
    if (book.owner.userId <= 0 || omits.value.any { it.bookId == book.bookId && it.open }) userService.user.userId else book.owner.userId

internal suspend fun getContractCount(contractCount: MutableState<Long>, currentBook: SettingBookContext) {
    // A failed request returns early, so the last shown count stays on screen.
    val response = post("contract/get/contractCount", mapOf("userId" to userService.user.userId, "bookId" to currentBook.bookId)) ?: return
    contractCount.value = response["data"].asLong()
}

internal suspend fun getCorpInfo(corpInfo: MutableState<SettingCorpAuthInfo>, currentBook: SettingBookContext, select: Boolean) {
    // select is sent as given. Missing data leaves the previous corp info unchanged.
    val response = post("contract/get/corpAuthInfo", mapOf("userId" to userService.user.userId, "bookId" to currentBook.bookId, "select" to select)) ?: return
    val data = response["data"].asMap() ?: return
    // The arguments are positional and must follow the constructor's parameter order.
    corpInfo.value = SettingCorpAuthInfo(
        data["status"].asInt(), data["reason"].asString(), data["name"].asString(), data["registerNumber"].asString(), data["legalPerson"].asString(),
        data["phone"].asString(), data["businessLicense"].asString(), data["seal"].asString(), data["shop"].asString(), data["endTime"].asString(),
        data["userId"].asLong(), data["corpId"].asLong(), data["corpName"].asString()
    )
}

internal suspend fun getSettings(omits: MutableState<List<SettingOmitItem>>, currentBook: SettingBookContext) {
    // The omit list belongs to the book owner. When the owner is unknown (userId 0), the current
    // user's settings are requested instead.
    val owner = currentBook.owner.userId.takeIf { it > 0 } ?: userService.user.userId
    val response = post("contract/get/settings", mapOf("userId" to owner)) ?: return
    // Replaces the whole list, and payerOf reads it to choose whose balance pays.
    omits.value = response["data"].asMapList().map { SettingOmitItem(it["bookId"].asLong(), it["open"].asBoolean()) }
}

internal suspend fun getPersonalAuthInfo(personalAuthInfo: MutableState<SettingPersonalAuthInfo>, currentBook: SettingBookContext) {
    // A failed request or missing data keeps the previous info, so the row's verified text stays
    // as it was.
    val response = post("contract/get/personalAuthInfo", mapOf("userId" to userService.user.userId, "bookId" to currentBook.bookId)) ?: return
    val data = response["data"].asMap() ?: return
    personalAuthInfo.value = SettingPersonalAuthInfo(
        data["accountId"].asString(), data["name"].asString(), data["phone"].asString(), data["idcard"].asString(), data["contractPhone"].asString(), data["endTime"].asString()
    )
}

internal fun onContractTap(omits: MutableState<List<SettingOmitItem>>, book: MutableState<SettingBookContext>, latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>) {
    // target is the payer's user id. For example, if the owner is 12 and the list holds an open
    // entry for this book, the current user's id is sent; without such an entry, 12 is sent.
    latestOnNavigate.value("pages/payment/contract/contract", mapOf("target" to payerOf(omits, book.value), "targetId" to book.value.bookId))
}

/** A verified user sees the result (with re-auth there); otherwise the real-name auth (idcard) opens. */
internal fun onPersonalAuthTap(
    personalAuthInfo: MutableState<SettingPersonalAuthInfo>,
    book: MutableState<SettingBookContext>,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>
) {
    // A blank accountId means unverified and opens the idcard page with level 2.
    if (personalAuthInfo.value.accountId.isNotBlank()) {
        latestOnNavigate.value("pages/book/contract/setting/info/personal_result/personal_result", mapOf("bookId" to book.value.bookId))
    } else {
        latestOnNavigate.value("pages/payment/idcard/idcard", mapOf("level" to 2, "bookId" to book.value.bookId))
    }
}

/** A bound company opens its page; otherwise the company auth starts. */
internal fun onCorpAuthTap(scope: CoroutineScope, book: MutableState<SettingBookContext>, latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>) {
    // Fresh corp info is fetched on each tap rather than read from the page's corpInfo state, and
    // the work runs in the page's scope.
    scope.launch {
        val data = try {
            withContext(Dispatchers.IO) { corpAuthInfoResponse(book) }["data"].asMap()
        } catch (e: Throwable) {
            logger.error("[ContractSetting] corpAuth error", e.message ?: "")
            null
        }
        // Only a positive corpId counts as a bound company, and the whole data map is passed as
        // corp. Missing data or a failed request falls through to the auth route.
        if (data != null && data["corpId"].asLong() > 0) latestOnNavigate.value("pages/user/corp/corp/corp", mapOf("corp" to data))
        else latestOnNavigate.value("pages/user/corp/auth/auth", mapOf("bookId" to book.value.bookId))
    }
}

internal fun onPermissionTap(book: MutableState<SettingBookContext>, latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>) {
    // Like the other handlers, this reads book.value at tap time, so it uses the bookId from the
    // latest load.
    latestOnNavigate.value("pages/book/contract/setting/permission2/permission", mapOf("bookId" to book.value.bookId))
}
