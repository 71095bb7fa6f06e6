/*
 * Sets, member by member, who in a book may use one contract type and version. On each resume the
 * page loads the members into contactList, then asks for their real-name accounts and merges them
 * into the same list. Every later change replaces that list with an updated copy, so the rows
 * recompose. Turning a member on is refused when the account lookup failed, and a member without
 * an account is offered a real-name link to copy. Otherwise the permission is posted, followed in
 * the company version by a seal authorization. The bar's right action re-creates the account's
 * authorization and opens its link in a web page.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used to log a failed toggle request and a failed account lookup.
 */
private val logger = Logger("ContractPermission")

/**
 * 合同使用权限：账本成员逐个开关能否使用该类型（type/version）的合同；未实名的成员不能开通，创建人总能使用。
 */
@Composable
fun BookContractSettingPermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Missing or blank route values fall back to 销售合同 and 个人版.
    val route = remember(params) {
        ContractPermissionRouteState(params["type"].asString().ifBlank { "销售合同" }, params["version"].asString().ifBlank { "个人版" })
    }
    // A positive route bookId wins, else the current book.
    val bookId = remember { mutableLongStateOf(params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId()) }
    // Seeded from route once; later params changes do not reach these states.
    val contractType = remember { mutableStateOf(route.type) }
    val version = remember { mutableStateOf(route.version) }
    val contactList = remember { mutableStateOf(emptyList<ContractPermissionMember>()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads when the page shows and again on coming back (a member may have finished real-name auth).
    DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME reloads the members, including the ON_RESUME a resumed page delivers when
        // the observer is added. A blank name falls back to the nickname.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                contactList.value = loadContacts(bookId.longValue).map {
                    ContractPermissionMember(
                        it.userId, it.name.ifBlank { it.nickname }, it.realname, it.role, it.portrait, "",
                        it.isUseContract, it.isContractModel1, it.isContractModel2, it.isContractModel3, it.isContractCustom
                    )
                }
                // Runs after the list is stored, because it reads the user ids from contactList.
                refreshAccountIds(bookId, contactList, contractType, version)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // The right action asks first, and only a confirm launches resetAuth.
        NavBar(title = "${contractType.value}使用权限", rightText = "重新授权", onBackClick = onBack, onRightClick = {
            Uni.showModal(title = "重新授权", content = "重新授权后需在授权页完成签署授权", confirmText = "去授权") { result ->
                if (result.confirm) scope.launch { resetAuth(bookId, onNavigate) }
            }
        })
        val items = contactList.value
        // Colors are resolved here because colorResource can only be called during composition;
        // they are passed on as plain values.
        val content = MemberItemContent(
            items, colorResource(R.color.color_000000), colorResource(R.color.color_8B8B8B), colorResource(R.color.color_DCDCDC),
            colorResource(R.color.color_FFFFFF), scope, bookId, contactList, contractType, version
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by userId. LazyColumn keys must be unique, so a member listed twice
            // cannot be shown.
            items(count = items.size, key = { items[it].userId }) { index -> content(this, index) }
            item(content = `ComposableSingletons$PermissionKt`.bottomSpacer)
        }
    }
}

/**
 * Draws one member: name, role with status text, and an on/off label whose tap sends the opposite
 * value. Rows whose role is 管理员 cannot be tapped.
 */
@Composable
internal fun PermissionMemberRow(
    member: ContractPermissionMember,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    cardBackground: Color,
    onToggleClick: (Int) -> Unit,
) {
    // The label, its color and the value sent on tap all follow this flag.
    val open = member.toggleOpen(1)
    Column(modifier = Modifier.fillMaxWidth().background(cardBackground)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = member.displayName, color = primaryTextColor, fontSize = displayService.getFontSize(15f).sp)
                Text(text = "${member.role}  ${member.statusText}", modifier = Modifier.padding(top = 4.dp), color = secondaryTextColor, fontSize = displayService.getFontSize(12f).sp)
            }
            Text(
                text = if (open) "已开通" else "未开通",
                modifier = Modifier.clickable(enabled = member.role != "管理员") { onToggleClick(if (open) 0 else 1) }.padding(8.dp),
                color = colorResource(if (open) R.color.color_C40000 else R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        // Divider inset 15 dp from the start edge.
        HorizontalDivider(modifier = Modifier.padding(start = 15.dp), thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Turns the member's use of the contract on (1) or off (0); a member without real-name auth cannot
 * be turned on.
 */
internal fun onToggleClick(
    coroutineScope: CoroutineScope,
    bookId: MutableLongState,
    contactList: MutableState<List<ContractPermissionMember>>,
    contractType: MutableState<String>,
    version: MutableState<String>,
    member: ContractPermissionMember,
    newCanSign: Int,
) {
    // Both checks apply only when turning on; turning off posts straight away. A failed account
    // lookup is refused before the account id is looked at.
    if (newCanSign == 1 && member.authFailed) {
        Uni.showFailToast("获取实名信息失败，请稍后重试")
        return
    }
    // A blank accountId means no real-name account is stored for the member.
    if (newCanSign == 1 && member.accountId.isBlank()) {
        // The member's own real-name link can be sent to the member.
        Uni.showModal(content = "${member.displayName}还未实名认证，实名后才能使用电子合同", confirmText = "复制实名链接") { result ->
            if (result.confirm) coroutineScope.launch { copyPersonalAuthUrl(member, bookId) }
        }
        return
    }
    // The request runs in the given scope, so the loading overlay and the update below happen
    // after this function has returned.
    coroutineScope.launch {
        Uni.showLoading("设置中...")
        val response = try {
            withContext(Dispatchers.IO) {
                // Posts a one-member list with the new canSign value.
                postContractPermissions(bookId.longValue, listOf(mapOf("userId" to member.userId, "canSign" to newCanSign)), contractType, version)
            }
        } catch (e: Throwable) {
            logger.error("[ContractPermission] toggle error", e.message ?: "")
            null
        }
        Uni.hideLoading()
        // A thrown request gives null and counts as a failure: the server msg, or 设置失败, is shown
        // and the list stays as it was.
        if (response?.responseCode() != 200) {
            Uni.showFailToast(response?.get("msg").asString().ifBlank { "设置失败" })
            return@launch
        }
        // Only that member's entry changes locally; the list is not reloaded.
        contactList.value = contactList.value.map { if (it.userId == member.userId) it.copy(isUseContract = newCanSign == 1) else it }
        // In the company version a member who may sign signs with the company's seal, which is approved for the member.
        if (newCanSign == 1 && version.value == "企业版") {
            // A failed seal authorization only shows a toast, and the permission set above stays
            // on.
            val sealResponse = runCatching { withContext(Dispatchers.IO) { authSealResponse(listOf(member.userId), bookId, contractType) } }.getOrNull()
            if (sealResponse?.responseCode() != 200) Uni.showFailToast(sealResponse?.get("msg").asString().ifBlank { "用章授权失败" })
        }
    }
}

/** The member's real-name link (contract/get/personalAuthUrl), copied for sending to the member. */
internal suspend fun copyPersonalAuthUrl(member: ContractPermissionMember, bookId: MutableLongState) {
    Uni.showLoading("获取中...")
    // Any error in the request gives a null response.
    val response = runCatching { withContext(Dispatchers.IO) { personalAuthResponse(member.userId, bookId) } }.getOrNull()
    Uni.hideLoading()
    // data may hold the link directly or a map with url; the result is trimmed.
    val url = response?.get("data").let { it.asMap()?.get("url") ?: it }.asString().trim()
    // Copying needs both a 200 code and a non-blank link.
    if (response?.responseCode() != 200 || url.isBlank()) {
        Uni.showFailToast(response?.get("msg").asString().ifBlank { "获取实名链接失败" })
        return
    }
    Uni.setClipboardData(url)
    Uni.showToast("实名链接已复制，发给${member.displayName}完成实名")
}

/** The account's contract authorization made anew (contract/get/authUrl): its link opens in the web page. */
internal suspend fun resetAuth(bookId: MutableLongState, onNavigate: (String, Map<String, Any?>) -> Unit) {
    Uni.showLoading("加载中...")
    // Any error in the request gives a null response, which fails the check below.
    val response = runCatching { withContext(Dispatchers.IO) { postResetAuth(bookId) } }.getOrNull()
    Uni.hideLoading()
    if (response?.responseCode() != 200) {
        Uni.showFailToast(response?.get("msg").asString().ifBlank { "授权失败" })
        return
    }
    // Same extraction as for the real-name link: the link itself, or url inside a map.
    val url = response["data"].let { it.asMap()?.get("url") ?: it }.asString().trim()
    // A blank link is taken as already authorized and only shows 已授权; otherwise the web page route
    // opens with the link.
    if (url.isBlank()) Uni.showToast("已授权") else onNavigate("pages/common/webpage/webpage", mapOf("title" to "授权", "url" to url))
}

/** The real-name accounts of the members (contract/get/personalAuthInfos): a member with one can use contracts. */
internal suspend fun refreshAccountIds(
    bookId: MutableLongState,
    contactList: MutableState<List<ContractPermissionMember>>,
    contractType: MutableState<String>,
    version: MutableState<String>,
) {
    // Only positive ids are sent; with none, no request is made and the list is unchanged.
    val userIds = contactList.value.map { it.userId }.filter { it > 0 }
    if (userIds.isEmpty()) return
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "contract/get/personalAuthInfos",
                mapOf("userIds" to userIds, "bookId" to bookId.longValue, "type" to contractType.value, "version" to version.value)
            )
        }
        // A non-200 answer throws with the server msg, so it is handled in the catch just like a
        // network error.
        check(response.responseCode() == 200) { response["msg"].asString() }
        val data = response["data"]
        val rows = (data.asMap()?.get("list") ?: data).asMapList()
        // Rows are matched by userId. A member with no row is kept as is, and a blank returned
        // name keeps the old realname.
        contactList.value = contactList.value.map { member ->
            val row = rows.firstOrNull { it["userId"].asLong() == member.userId } ?: return@map member
            member.copy(accountId = row["accountId"].asString(), realname = row["name"].asString().trim().ifBlank { member.realname })
        }
    } catch (e: Throwable) {
        logger.error("[ContractPermission] refreshAccountIds error", e.message ?: "")
        // Cancellation, for example when the page leaves, is only logged: no toast and no flags.
        if (e is CancellationException) return
        Uni.showFailToast("获取实名信息失败，请稍后重试")
        // Every member is flagged authFailed, so turning anyone on is refused while these entries
        // remain in the list.
        contactList.value = contactList.value.map { it.copy(authFailed = true) }
    }
}
