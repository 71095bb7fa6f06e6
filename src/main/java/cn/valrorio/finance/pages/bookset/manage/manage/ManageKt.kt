/*
 * Renders the management screen for one bookset and converts bookset data between models, plain
 * maps, org.json values and JSON text. BooksetManageComponent keeps a copied bookset, password
 * overlay state and pending navigation state. It derives role flags by comparing the bookset's uid
 * with the runtime user id, and those flags decide which rows appear. Most row clicks go through
 * `go`, which passes the route, the scroll key and state, and the pending-navigation states to
 * navigateFromRow. The scroll offset is cached per user and bookset, and a listener for
 * "main.routeTransition.finished" lives only as long as the pending-navigation states. The lower
 * half holds lenient readers that turn loosely typed values into Long, Int, String, Boolean, lists
 * and maps, falling back to defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import cn.valrorio.common.services.getSystemService
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.delay
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.core.database.entities.BooksetEntity
import androidx.compose.runtime.State
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports the click on the "transfer bookset creator" action as a behaviour log.
 * Any failure while reporting is swallowed, except cancellation.
 */
suspend fun reportTransferClick() {
    // runCatching also catches CancellationException, so it is rethrown and a cancelled caller
    // stops here.
    runCatching {
        // The service lookup sits inside runCatching, so a failure to obtain the service is
        // swallowed just like a failure to report.
        val service = getSystemService()
        service.reportBehaviorLog("点击", "转让账套创建人身份" )
    }.onFailure { if (it is CancellationException) throw it }
}

// ── 内部辅助 ─────────────────────────────────

// 已验证密码 key
private const val BOOKSET_VERIFIED_PWD_KEY = "booksetVerifiedPwd"

// 子页路由常量
private const val ROUTE_BOOK_MANAGE_BOOKS = "pages/book/manage/books/books"
/**
 * The header uses this route directly through onNavigate, not through navigateFromRow, and no row
 * compares deferredAction against it.
 */
private const val ROUTE_MANAGE_CREATE = "pages/bookset/manage/create/create"
/**
 * Each row compares deferredAction with the same constant it passes to `go`, so the row whose
 * navigation is pending stays highlighted; the two must stay in step.
 */
private const val ROUTE_CONTACTS = "pages/bookset/manage/contacts/contacts/contacts"
private const val ROUTE_SUBJECT = "pages/bookset/manage/subject/subject/subject"
private const val ROUTE_SETTING = "pages/bookset/manage/setting/setting/setting"
private const val ROUTE_BALANCE = "pages/bookset/manage/balance/balance/balance"
private const val ROUTE_TRANSFER = "pages/bookset/manage/transfer/transfer"
private const val ROUTE_LINKBOOK = "pages/bookset/manage/linkbook/linkbook"

/**
 * Screen entry point. `params` may carry "trigger" at the top level or nested under "param". A
 * changed trigger value reruns the init effect, and a new params map resets the pending-navigation
 * state.
 */
@Composable
fun BooksetManageComponent(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BooksetManageComponent") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The top-level "trigger" wins, and "param" is consulted only when it is absent or null.
    // "param" may be a map, a JSONObject or JSON text, since asMap accepts all three. For example,
    // {"param": "{\"trigger\":5}"} yields 5, and a missing value yields 0.
    val trigger = remember(params) {
        (params["trigger"] ?: params["param"].asMap()?.get("trigger")).asLong()
    }

    // ── 状态变量 ──────────
    val viewBookset = remember { mutableStateOf(booksetManagerService.bookset.snapshot()) }
    // Passed with the service's current bookset id to syncSelectionPwdState at init; no other code
    // here reads it.
    val activeBsId = remember { mutableLongStateOf(0L) }
    // Text typed into the password overlay; confirming keeps it, cancelling resets it to "".
    val tempPwd = remember { mutableStateOf("") }
    val verifiedPwd = remember { mutableStateOf("") }   // 已验证密码
    val showPwdMask = remember { mutableStateOf(false) }
    // Keyed on params, so a new params map starts with no pending route ("") and no pending id
    // (0).
    val deferredAction = remember(params) { mutableStateOf("") }
    val deferredBsId = remember(params) { mutableLongStateOf(0L) }

    // ── 业务计算属性 ────────────────────────────
    val uid = userService.runtimeUserId
    // True only when the viewed bookset's owner uid equals the runtime user id. It picks delete
    // versus exit wording, the VIP flag in the header and the transfer row.
    val isMain = viewBookset.value.uid == uid
    // Computed the same way. It shows the rename and linked-book rows, and together with uptAuth
    // the subject, setting and balance rows.
    val isManager = viewBookset.value.uid == uid
    val uptAuth = viewBookset.value.uptAuth

    // The keys only decide when to recompute; calcManagerCount reads both services itself, so a
    // change the keys do not see leaves the cached count stale.
    val totalBook = remember(viewBookset.value, uid, bookManagerService.books, booksetManagerService.booksets) {
        calcManagerCount(uid)
    }
    // Names of 15 or more characters are cut to 15 and get "..."; a 15-character name becomes 18
    // characters, and a 14-character name is shown whole.
    val displayName = remember(viewBookset.value.name) {
        if (viewBookset.value.name.length < 15) viewBookset.value.name else viewBookset.value.name.take(15) + "..."
    }
    // One scroll slot per user and bookset, for example "42:7" for uid 42 and bsId 7.
    val scrollStorageKey = remember(uid, viewBookset.value.bsId) { "$uid:${viewBookset.value.bsId}" }
    // rememberScrollState reads its initial value only on first composition, so key() forces a
    // fresh state with that bookset's cached offset whenever the storage key changes.
    val scrollState = key(scrollStorageKey) {
        rememberScrollState(BooksetManageScrollCache.read(scrollStorageKey))
    }

    // Bundles the scroll key and state, the scope and both pending-navigation states with each
    // row's route and extras before calling navigateFromRow.
    val go = { route: String, extra: Map<String, Any?> -> navigateFromRow(scrollStorageKey, scrollState, scope, deferredBsId, deferredAction, onNavigate, route, extra) }

    // ── 生命周期初始化 ───────────────────────
    LaunchedEffect(trigger) {
        // Runs on first composition and whenever trigger changes. Selection and password state are
        // synced before initData starts, since both run in sequence in this one coroutine.
        syncSelectionPwdState(
            activeBsId,
            tempPwd,
            showPwdMask,
            verifiedPwd,
            booksetManagerService.currentBsId,
        )
        initData(viewBookset, uid, logger)
    }
    // Restarts when the state or key changes, so offsets are always written under the key
    // currently in use; distinctUntilChanged skips writes when the offset has not moved.
    LaunchedEffect(scrollState, scrollStorageKey) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { offset -> BooksetManageScrollCache.update(scrollStorageKey, offset) }
    }
    // The keys are the state objects, not their values, so the listener is re-registered only when
    // params creates new states. onDispose removes just this registration by its id.
    DisposableEffect(deferredBsId, deferredAction) {
        // The handler gets the event payload along with the two pending-navigation states.
        val transitionId = EventUtil.on("main.routeTransition.finished") { onRouteTransitionFinishedhandler(deferredBsId, deferredAction, it) }
        onDispose { EventUtil.off("main.routeTransition.finished", transitionId) }
    }

    // ── 根布局 ──────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        // 主内容滚动区
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
                .verticalScroll(scrollState),
        ) {
            // 头部账套信息
            BooksetHeader(
                bookset = viewBookset.value,
                isAdminVip = isMain && userService.user.vip.status == "已开通",
                managerCount = totalBook,
                navigationPressed = deferredAction.value == ROUTE_BOOK_MANAGE_BOOKS,
                onClick = { onNavigate(ROUTE_MANAGE_CREATE, emptyMap()) },
            )

            // ── 修改账套名称（仅管理员） ──────
            if (isManager) {
                ManageRow(
                    title = "修改账套名称",
                    rightContent = { BooksetNameText(viewBookset) },
                    onClick = { },
                )
                DividerLine()
            }

            // 管理账套成员
            ManageRow(
                title = "管理账套成员",
                badgeText = "${viewBookset.value.members}人",
                rightContent = { BooksetCreatorColumn(viewBookset) },
                navigationPressed = deferredAction.value == ROUTE_CONTACTS,
                onClick = { go(ROUTE_CONTACTS, mapOf("bsId" to viewBookset.value.bsId)) },
            )

            // 关联账本（仅管理员）
            if (isManager) {
                SectionGap()
                ManageRow(
                    title = "关联账本",
                    rightContent = { LinkedBookRow(viewBookset) },
                    navigationPressed = deferredAction.value == ROUTE_LINKBOOK,
                    onClick = { go(ROUTE_LINKBOOK, mapOf("isSave" to true)) },
                )
            }

            // 科目设置（管理员或有更新权限时）
            if (isManager || uptAuth) {
                SectionGap()
                ManageRow(
                    title = "科目设置",
                    navigationPressed = deferredAction.value == ROUTE_SUBJECT,
                    onClick = { go(ROUTE_SUBJECT, emptyMap()) },
                )
                DividerLine()
                ManageRow(
                    title = "基础设置",
                    navigationPressed = deferredAction.value == ROUTE_SETTING,
                    onClick = { go(ROUTE_SETTING, emptyMap()) },
                )
                DividerLine()
                ManageRow(
                    title = "期初余额",
                    navigationPressed = deferredAction.value == ROUTE_BALANCE,
                    onClick = { go(ROUTE_BALANCE, emptyMap()) },
                )
            }

            // 转让账套创建人身份（仅管理员）
            if (isMain) {
                SectionGap()
                ManageRow(
                    title = "转让账套创建人身份",
                    navigationPressed = deferredAction.value == ROUTE_TRANSFER,
                    onClick = { go(ROUTE_TRANSFER, emptyMap()) },
                )
            }

            // 删除/退出按钮
            Box(
                modifier = Modifier
                    .padding(top = 15.dp, bottom = 100.dp)
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { },
                contentAlignment = Alignment.Center,
            ) {
                // The label switches between delete and exit wording by isMain and embeds the
                // truncated name, sized through the display service's font scaling.
                Text(
                    text = (if (isMain) "删除【" else "退出【") + displayName + "】账套",
                    color = colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(15f).sp,
                )
            }
        }

        // 密码弹层
        if (showPwdMask.value) {
            // The arguments are the current text, the text-change handler, confirm and cancel.
            // Confirm copies the typed text into verifiedPwd, and cancel discards it; both hide
            // the overlay and drop focus from the field.
            PasswordMask(
                tempPwd.value,
                { tempPwd.value = it },
                {
                    verifiedPwd.value = tempPwd.value
                    showPwdMask.value = false
                    focusManager.clearFocus()
                },
                {
                    showPwdMask.value = false
                    tempPwd.value = ""
                    focusManager.clearFocus()
                },
            )
        }
    }
}

/** 初始化数据 */
suspend fun initData(
    booksetState: MutableState<Bookset>,
    userId: Long,
    logger: Logger
) {
    // The view bookset is synced before members and linked books are loaded into the same state;
    // the calls run in order, so if one throws, the later ones do not run.
    syncViewBookset(booksetState)
    getMembers(userId, logger, booksetState)
    getLinkbook(userId, logger, booksetState)
}

/** 选择账套事件 */
internal fun onSelectBookset(
    rowKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    bsIdState: MutableLongState,
    pwdState: MutableState<String>,
    navigate: (String, Map<String, Any?>) -> Unit
) {
    // Forwards to navigateFromRow with the same route string as ROUTE_BOOK_MANAGE_BOOKS and leaves
    // the extras argument at its default.
    navigateFromRow(
        scrollPositionCacheKey = rowKey,
        scrollState = scrollState,
        scope = scope,
        navRequestId = bsIdState,
        currentRoute = pwdState,
        onNavigate = navigate,
        route = "pages/book/manage/books/books"
    )
}

// Draws one tappable row with a title, an optional badge, optional trailing content and a fixed icon.
@Composable
private fun ManageRow(
    title: String,
    badgeText: String = "",
    rightContent: @Composable (() -> Unit)? = null,
    navigationPressed: Boolean = false,
    onClick: () -> Unit,
) {
    // Remembered per title, so press tracking survives recomposition of the same row.
    val interactionSource = remember(title) { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The ripple is turned off (indication = null), so swapping the background is the only press
    // feedback. A row also stays highlighted while navigationPressed is true, not just while a
    // finger is down.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(
                colorResource(
                    id = if (isPressed || navigationPressed) {
                        R.color.color_pressed
                    } else {
                        R.color.color_FFFFFF
                    }
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            // A blank badgeText hides the badge; the member row always passes a count such as
            // "0人", so its badge always shows.
            if (badgeText.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colorResource(R.color.color_C40000))
                        .height(15.dp)
                        .padding(horizontal = 4.dp),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    // Line height equals the font size and font padding is removed so the text
                    // fits inside the fixed 15dp badge.
                    Text(
                        text = badgeText,
                        modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                        color = colorResource(R.color.color_keyboard_confirm_text),
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(10f).sp,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
        // The trailing group holds the optional content followed by the icon, which is drawn on
        // every row.
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            rightContent?.invoke()
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}

// Decoration of the password field: shows a hint while the text is empty.
@Composable
private fun PasswordMaskInnerTextField(
    text: String,
    innerTextField: @Composable () -> Unit,
){
    // The hint and the field share one start-aligned Box. innerTextField is drawn even when the
    // text is empty, so the field stays editable under the hint.
    Box(modifier = Modifier, contentAlignment = Alignment.CenterStart) {
        if(text.isEmpty()){
            Text(
                text = "请输入账套独立密码",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        innerTextField()
    }
}

// Copies the bookset together with its lists and nested objects.
internal fun Bookset.snapshot(): Bookset {
    // copy() alone would share the lists and nested objects; toList() and the per-element copy()
    // calls give this value its own lists and nested instances, apart from the source bookset.
    return copy(
        bookIds = bookIds.toList(),
        encoder = encoder.toList(),
        account = account.copy(),
        corp = corp.copy(),
        books = books.map { it.copy() },
        memberList = memberList.map { it.copy() },
        creator = creator.copy(),
    )
}

// Other members of the managed books and of the booksets the user created, plus the user.
private fun calcManagerCount(uid: Long): Int {
    // Counts 1 for the user plus the other members of each book the user manages and each bookset
    // the user created; a count of 0 or less is treated as 1, which adds 0. For example, books
    // with 3 and 0 contacts give 2 + 0, and a created bookset with 4 members gives 3, so the
    // result is 2 + 3 + 1 = 6.
    val fromBooks = bookManagerService.books
        .filter { it.bookRole == "管理员" }
        .sumOf { (it.contactCount.takeIf { c -> c > 0 } ?: 1) - 1 }
    val createdBooksets = booksetManagerService.booksets
        .filter { it.uid == uid }
        .sumOf { (it.members.takeIf { m -> m > 0 } ?: 1) - 1 }
    return fromBooks.plus(createdBooksets).coerceAtLeast(0) + 1
}

/**
 * Copies the scalar columns into each entity and stores the whole bookset as JSON text in
 * jsonData, built through toMapValue and toJsonString.
 */
private fun List<Bookset>.toBooksetEntities(userId: Long): List<BooksetEntity> {
    return map { bookset ->
        BooksetEntity(
            userId = userId,
            bsId = bookset.bsId,
            name = bookset.name,
            members = bookset.members,
            uid = bookset.uid,
            role = bookset.role,
            date = bookset.date,
            jsonData = bookset.toMapValue().toJsonString()
        )
    }
}

/**
 * Returns null when bsId is missing, not numeric or not positive. Other fields fall back to
 * defaults, nested objects accept a map, JSONObject or JSON text, list entries that are not maps
 * are dropped, and id lists keep only positive values.
 */
private fun Map<String, Any?>.toBookset(): Bookset? {
    val bsId = this["bsId"].asLong()
    if (bsId <= 0L) return null
    return Bookset(
        uid = this["uid"].asLong(),
        bsId = bsId,
        name = this["name"].asString(),
        sname = this["sname"].asString(),
        date = this["date"].asString(),
        rule = this["rule"].asInt(),
        type = this["type"].asInt(),
        uptAuth = this["uptAuth"].asBoolean(),
        isAppr = this["isAppr"].asBoolean(),
        useCar = this["useCar"].asBoolean(),
        bookIds = this["bookIds"].asLongList(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        pwd = this["pwd"].asString(),
        encLevel = this["encLevel"].asInt(),
        encoder = this["encoder"].asLongList(),
        account = this["account"].asMap()?.toBooksetAccount() ?: BooksetAccount(),
        corp = this["corp"].asMap()?.toBooksetCorp() ?: BooksetCorp(),
        books = this["books"].asMapList().map { it.toBookLink() },
        members = this["members"].asInt(),
        memberList = this["memberList"].asMapList().map { it.toBooksetMember() },
        creator = this["creator"].asMap()?.toBooksetCreator() ?: BooksetCreator(),
    )
}

/**
 * Any missing or non-scalar field becomes an empty string.
 */
private fun Map<String, Any?>.toBooksetAccount(): BooksetAccount {
    return BooksetAccount(
        taxNum = this["taxNum"].asString(),
        taxPwd = this["taxPwd"].asString(),
        address = this["address"].asString(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        pwd = this["pwd"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCorp(): BooksetCorp {
    return BooksetCorp(
        code = this["code"].asString(),
        legalPerson = this["legalPerson"].asString(),
        legalPhone = this["legalPhone"].asString(),
        person = this["person"].asString(),
        phone = this["phone"].asString(),
        address = this["address"].asString(),
        email = this["email"].asString(),
        number = this["number"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCreator(): BooksetCreator {
    return BooksetCreator(
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString()
    )
}

/**
 * uptAuth and master accept true, "true", "1" or a nonzero number.
 */
private fun Map<String, Any?>.toBooksetMember(): BooksetMember {
    return BooksetMember(
        id = this["id"].asLong(),
        bsId = this["bsId"].asLong(),
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        alias = this["alias"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        uptAuth = this["uptAuth"].asBoolean(),
        master = this["master"].asBoolean(),
    )
}

private fun Map<String, Any?>.toBookLink(): BookLink {
    return BookLink(
        bsId = this["bsId"].asLong(),
        bookId = this["bookId"].asLong(),
        bookName = this["bookName"].asString(),
        booksetName = this["booksetName"].asString()
    )
}

/**
 * Uses the same keys that toBookset reads, so a bookset turned into a map and back keeps its
 * fields; nested objects become maps and the id lists stay lists.
 */
private fun Bookset.toMapValue(): Map<String, Any?> {
    return mapOf(
        "uid" to uid,
        "bsId" to bsId,
        "name" to name,
        "sname" to sname,
        "date" to date,
        "rule" to rule,
        "type" to type,
        "uptAuth" to uptAuth,
        "isAppr" to isAppr,
        "useCar" to useCar,
        "bookIds" to bookIds,
        "role" to role,
        "roleId" to roleId,
        "pwd" to pwd,
        "encLevel" to encLevel,
        "encoder" to encoder,
        "account" to account.toMapValue(),
        "corp" to corp.toMapValue(),
        "books" to books.map { it.toMapValue() },
        "members" to members,
        "memberList" to memberList.map { it.toMapValue() },
        "creator" to creator.toMapValue(),
    )
}

private fun BooksetAccount.toMapValue(): Map<String, Any?> {
    return mapOf(
        "taxNum" to taxNum,
        "taxPwd" to taxPwd,
        "address" to address,
        "name" to name,
        "phone" to phone,
        "pwd" to pwd,
    )
}

private fun BooksetCorp.toMapValue(): Map<String, Any?> {
    return mapOf(
        "code" to code,
        "legalPerson" to legalPerson,
        "legalPhone" to legalPhone,
        "person" to person,
        "phone" to phone,
        "address" to address,
        "email" to email,
        "number" to number,
    )
}

private fun BookLink.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bsId" to bsId,
        "bookId" to bookId,
        "bookName" to bookName,
        "booksetName" to booksetName,
    )
}

// JSON and map conversion helpers used by the bookset manage screens, and small
// state setters and readers for the bookset state they hold.

private fun BooksetMember.toMapValue(): Map<String, Any?> = mapOf(
  "id" to id,
  "bsId" to bsId,
  "uid" to uid,
  "name" to name,
  "alias" to alias,
  "phone" to phone,
  "avatar" to avatar,
  "role" to role,
  "roleId" to roleId,
  "uptAuth" to uptAuth,
  "master" to master,
)

private fun BooksetCreator.toMapValue(): Map<String, Any?> = mapOf(
  "uid" to uid,
  "name" to name,
  "phone" to phone,
  "avatar" to avatar,
)

/**
 * "status" is consulted only when "code" is absent or null. A JSONObject.NULL code counts as
 * present, so asInt returns 0; for example, {"status":"200"} gives 200 and a map with neither key
 * gives 0.
 */
internal fun Map<String, Any?>.responseCode(): Int = (this["code"] ?: this["status"]).asInt()

/**
 * Falls back to defaultValue when msg is missing, null, not a scalar, or blank; "  " also gives
 * the default.
 */
internal fun Map<String, Any?>.responseMsg(defaultValue: String): String =
  this["msg"].asString(defaultValue).ifBlank { defaultValue }

/**
 * Map keys are turned into strings with toString, and if two keys give the same string, associate
 * keeps the later entry. Values from a Map are kept as they are, while JSON input is converted
 * recursively. Text that fails to parse gives null.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
  return when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }
}

/**
 * JSONObject.NULL becomes Kotlin null, and nested objects and arrays are converted recursively.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  return keys().asSequence().associateWith { key ->
    normalizeJsonValue(opt(key).takeIf { it != JSONObject.NULL })
  }
}

private fun JSONArray.toListValue(): List<Any?> {
  return List(length()) { index ->
    normalizeJsonValue(opt(index).takeIf { it != JSONObject.NULL })
  }
}

private fun normalizeJsonValue(value: Any?): Any? {
  return when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> value.toListValue()
    else -> value
  }
}

private fun Iterable<*>.toMapItems(): List<Map<String, Any?>> {
  return mapNotNull { it.asMap() }
}

/**
 * Elements that asMap cannot read are dropped, and text that is not a JSON array gives an empty
 * list rather than an error.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> {
  return when (this) {
    is JSONArray -> toListValue().toMapItems()
    is Iterable<*> -> toMapItems()
    is Array<*> -> asIterable().toMapItems()
    is String -> runCatching { JSONArray(this).toListValue().toMapItems() }.getOrDefault(emptyList())
    else -> emptyList()
  }
}

private fun Iterable<*>.toPositiveLongs(): List<Long> {
  return mapNotNull { value ->
    value.asLong().takeIf { it > 0L }
  }
}

/**
 * Text starting with "[" is parsed as JSON, and any other text is split on commas; only positive
 * ids are kept in both cases. For example, "3, 0, x, 5" gives [3, 5], and "[1,-2,\"4\"]" gives [1,
 * 4].
 */
private fun Any?.asLongList(): List<Long> {
  return when (this) {
    is JSONArray -> toListValue().toPositiveLongs()
    is Iterable<*> -> toPositiveLongs()
    is Array<*> -> asIterable().toPositiveLongs()
    is String -> {
      val text = trim()
      if (text.startsWith("[")) {
        runCatching { JSONArray(text).toListValue().toPositiveLongs() }.getOrDefault(emptyList())
      } else {
        text.split(",").mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }
      }
    }
    else -> emptyList()
  }
}

/**
 * Fractions are truncated, so 3.9 gives 3; true gives 1. Text is trimmed, so " 12 " gives 12, but
 * "1.5" falls back to defaultValue.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }
}

/**
 * Unlike asLong, there is no caller default and no Boolean case; null, booleans and unparsable
 * text all give 0.
 */
internal fun Any?.asTransitionRequestId(): Long {
  return when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: 0L
    else -> 0L
  }
}

/**
 * A Long outside Int range is narrowed by Kotlin's toInt, which keeps only the low 32 bits.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }
}

/**
 * Maps, lists and other objects give defaultValue instead of their toString text.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
  }
}

/**
 * Text counts as true only for "true" or "1" after trimming and lowercasing, so "yes" is false.
 * Numbers are first cut to Int, so 2.5 is true and 0.5 is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase().let { it == "true" || it == "1" }
    else -> defaultValue
  }
}

@Suppress("UNCHECKED_CAST")
private fun Any?.toJsonString(): String {
  return when (this) {
    is Map<*, *> -> JSONObject(this as Map<String, Any?>).toString()
    is Iterable<*> -> JSONArray(toList()).toString()
    is Array<*> -> JSONArray(toList()).toString()
    null -> ""
    else -> toString()
  }
}

/**
 * Each setter assigns the whole value, so Compose observers of that state recompose; writeBookset
 * stores the given object itself without copying it.
 */
internal fun writeBookset(state: MutableState<Bookset>, bookset: Bookset) {
  state.value = bookset
}

internal fun writeSelectionId(state: MutableLongState, value: Long) {
  state.longValue = value
}

internal fun writePwdInput(state: MutableState<String>, value: String) {
  state.value = value
}

internal fun writeVerifiedPwd(state: MutableState<String>, value: String) {
  state.value = value
}

internal fun writeCachedPwd(state: MutableState<String>, value: String) {
  state.value = value
}

internal fun writeNavRequestId(state: MutableLongState, value: Long) {
  state.longValue = value
}

private fun readFlagState(state: State<Boolean>): Boolean {
  return state.value
}

private fun readFlagState2(state: State<Boolean>): Boolean {
  return state.value
}
