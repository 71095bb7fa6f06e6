package cn.valrorio.finance.pages.bookset.manage.manage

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

// ── 内部辅助 ─────────────────────────────────

// 已验证密码 key
private const val BOOKSET_VERIFIED_PWD_KEY = "booksetVerifiedPwd"

// 子页路由常量
private const val ROUTE_BOOK_MANAGE_BOOKS = "pages/book/manage/books/books"
private const val ROUTE_MANAGE_CREATE = "pages/bookset/manage/create/create"
private const val ROUTE_CONTACTS = "pages/bookset/manage/contacts/contacts/contacts"
private const val ROUTE_SUBJECT = "pages/bookset/manage/subject/subject/subject"
private const val ROUTE_SETTING = "pages/bookset/manage/setting/setting/setting"
private const val ROUTE_BALANCE = "pages/bookset/manage/balance/balance/balance"
private const val ROUTE_TRANSFER = "pages/bookset/manage/transfer/transfer"
private const val ROUTE_LINKBOOK = "pages/bookset/manage/linkbook/linkbook"

/**
 * Bookset management page. Rows are highlighted when their route matches the pending action.
 * Routes are reported through onNavigate.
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
    // Trigger is read from the top level first, then from the nested "param" map. A new value
    // reruns the init effect below.
    val trigger = remember(params) {
        (params["trigger"] ?: asMap(params["param"])?.get("trigger")).asLong()
    }

    // ── 状态变量 ──────────
    val viewBookset = remember { mutableStateOf(snapshot(booksetManagerService.bookset)) }
    val activeBsId = remember { mutableLongStateOf(0L) }
    val tempPwd = remember { mutableStateOf("") }
    val verifiedPwd = remember { mutableStateOf("") }   // 已验证密码
    val showPwdMask = remember { mutableStateOf(false) }
    // Keyed on params, so new params reset any pending action and highlight.
    val deferredAction = remember(params) { mutableStateOf("") }
    val deferredBsId = remember(params) { mutableLongStateOf(0L) }

    // ── 业务计算属性 ────────────────────────────
    val uid = userService.runtimeUserId
    // True only when the current user's id matches the bookset's uid.
    val isMain = viewBookset.value.uid == uid
    val isManager = viewBookset.value.uid == uid
    val uptAuth = viewBookset.value.uptAuth

    // Recomputed when the viewed bookset, the user, or either service list changes.
    val totalBook = remember(viewBookset.value, uid, bookManagerService.books, booksetManagerService.booksets) {
        calcManagerCount(uid)
    }
    // Names shorter than 15 characters show in full. A 20-character name shows its first 15
    // characters plus "...".
    val displayName = remember(viewBookset.value.name) {
        if (viewBookset.value.name.length < 15) viewBookset.value.name else viewBookset.value.name.take(15) + "..."
    }
    // One cache slot per user and bookset pair, e.g. uid 7 on bookset 12 gives "7:12".
    val scrollStorageKey = remember(uid, viewBookset.value.bsId) { "$uid:${viewBookset.value.bsId}" }
    // key() builds a fresh ScrollState whenever the storage key changes, so a different bookset
    // starts at its own cached offset instead of inheriting the previous one.
    val scrollState = key(scrollStorageKey) {
        rememberScrollState(BooksetManageScrollCache.read(scrollStorageKey))
    }

    // ── 生命周期初始化 ───────────────────────
    LaunchedEffect(trigger) {
        syncSelectionPwdState(
            activeBsId,
            tempPwd,
            showPwdMask,
            verifiedPwd,
            booksetManagerService.currentBsId,
        )
        initData(viewBookset, uid, logger)
    }
    // Restarts along with the scroll state, so offsets are always written under the current key.
    // distinctUntilChanged skips writes when the offset has not moved.
    LaunchedEffect(scrollState, scrollStorageKey) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { offset -> BooksetManageScrollCache.write(scrollStorageKey, offset) }
    }
    DisposableEffect(Unit) {
        onDispose { }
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
                isVip = isMain && userService.user.vip.status == "已开通",
                count = totalBook,
                selected = deferredAction.value == ROUTE_BOOK_MANAGE_BOOKS,
                onClick = { onNavigate(ROUTE_MANAGE_CREATE, emptyMap()) },
            )

            // ── 修改账套名称（仅管理员） ──────
            if (isManager) {
                ManageRow(
                    title = "修改账套名称",
                    trailing = { },
                    onClick = { },
                )
                DividerLine()
            }

            // 管理账套成员
            ManageRow(
                title = "管理账套成员",
                value = "${viewBookset.value.members}人",
                trailing = { },
                selected = deferredAction.value == ROUTE_CONTACTS,
                onClick = { },
            )

            // 关联账本（仅管理员）
            if (isManager) {
                SectionGap()
                ManageRow(
                    title = "关联账本",
                    trailing = { },
                    selected = deferredAction.value == ROUTE_LINKBOOK,
                    onClick = { },
                )
            }

            // 科目设置（管理员或有更新权限时）
            if (isManager || uptAuth) {
                SectionGap()
                ManageRow(
                    title = "科目设置",
                    selected = deferredAction.value == ROUTE_SUBJECT,
                    onClick = { },
                )
                DividerLine()
                ManageRow(
                    title = "基础设置",
                    selected = deferredAction.value == ROUTE_SETTING,
                    onClick = { },
                )
                DividerLine()
                ManageRow(
                    title = "期初余额",
                    selected = deferredAction.value == ROUTE_BALANCE,
                    onClick = { },
                )
            }

            // 转让账套创建人身份（仅管理员）
            if (isMain) {
                SectionGap()
                ManageRow(
                    title = "转让账套创建人身份",
                    selected = deferredAction.value == ROUTE_TRANSFER,
                    onClick = { },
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
                // The owner sees "delete" and other members see "leave". The name is the shortened
                // display form.
                Text(
                    text = (if (isMain) "删除【" else "退出【") + displayName + "】账套",
                    color = colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(15f).sp,
                )
            }
        }

        // 密码弹层
        if (showPwdMask.value) {
            // Confirm copies the typed text into verifiedPwd and keeps it. Cancel discards the
            // typed text. Both clear focus so the keyboard closes.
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
