/*
 * Renders a table of fapiao permissions for a book's members: a fixed header and one row per
 * contact, with one switch per permission. A lifecycle observer loads the contacts on the first
 * resume behind a loading indicator, then reloads them quietly on each later resume. Toggling a
 * switch or renaming a member posts to the server and reloads the list only when the response code
 * is 200. The header and the content rows use separate horizontal ScrollStates, and two
 * LaunchedEffects copy whichever one the user is dragging onto the other. permissionRows sets the
 * column order for both the header and the switches.
 */
package cn.valrorio.book.pages.book.fapiao.permission

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.bookContactService
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

/**
 * Each of the ten entries becomes one 96dp column in both the header and every contact row, so
 * both strips have the same total width and their scroll offsets line up.
 */
private val permissionRows = listOf(
    FapiaoPermissionRow("开收购票", FapiaoPermissionKey.MakeSg),
    FapiaoPermissionRow("开销售票", FapiaoPermissionKey.MakeXs),
    FapiaoPermissionRow("开增值税票", FapiaoPermissionKey.MakeZzs),
    FapiaoPermissionRow("开其他票", FapiaoPermissionKey.MakeOw),
    FapiaoPermissionRow("打印发票", FapiaoPermissionKey.PrintFp),
    FapiaoPermissionRow("查看收购票", FapiaoPermissionKey.GetSg),
    FapiaoPermissionRow("查看销售票", FapiaoPermissionKey.GetXs),
    FapiaoPermissionRow("查看增值税票", FapiaoPermissionKey.GetZzs),
    FapiaoPermissionRow("查看其他票", FapiaoPermissionKey.GetOw),
    FapiaoPermissionRow("作废发票", FapiaoPermissionKey.CancelFp),
)

/**
 * This when has no else branch, so a new FapiaoPermissionKey will not compile until it is mapped
 * here to a contact flag.
 */
private fun BookServiceBookContact.permissionValue(key: FapiaoPermissionKey): Boolean = when (key) {
    FapiaoPermissionKey.MakeSg -> isMakeSg
    FapiaoPermissionKey.MakeXs -> isMakeXs
    FapiaoPermissionKey.MakeZzs -> isMakeZzs
    FapiaoPermissionKey.MakeOw -> isMakeOw
    FapiaoPermissionKey.PrintFp -> isPrintFp
    FapiaoPermissionKey.GetSg -> isGetSg
    FapiaoPermissionKey.GetXs -> isGetXs
    FapiaoPermissionKey.GetZzs -> isGetZzs
    FapiaoPermissionKey.GetOw -> isGetOw
    FapiaoPermissionKey.CancelFp -> isCancelFp
}

/**
 * 发票权限：账本成员逐项开关开票、查看、打印、作废发票的权限，点名字可改备注名。表头与各行一起横向滚动。
 */
@Composable
fun BookFapiaoPermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("FapiaoPermission") }
    val scope = rememberCoroutineScope()
    // The bookId from params is used only when it converts to a positive number; a missing value
    // or 0 falls back to bookService.getBookId().
    val currentBookId = remember { mutableLongStateOf(params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId()) }
    val currentBookRole = remember { mutableStateOf(params["bookRole"].asString()) }
    // The whole list is replaced on every load, and that replacement is what redraws the switches.
    val contacts = remember { mutableStateOf(emptyList<BookServiceBookContact>()) }
    val headerHorizontalScrollState = rememberScrollState()
    // All content rows share this one state, so dragging any row scrolls every row together.
    val contactListHorizontalScrollState = rememberScrollState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads when the page shows and again each time it comes back to the front.
    DisposableEffect(lifecycleOwner) {
        // This flag belongs to one run of the effect, so a new lifecycleOwner starts again with a
        // full load.
        var loaded = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The observer callback cannot suspend, so the load runs in the composition's
                // coroutine scope.
                scope.launch {
                    if (loaded) {
                        reloadContacts(logger, currentBookId, currentBookRole, contacts)
                    } else {
                        // The flag is set before the first suspension, so a resume that arrives
                        // while this load is still running takes the quiet reload path.
                        loaded = true
                        Uni.showLoading("加载中...")
                        loadContacts(logger, currentBookId, currentBookRole, contacts)
                        Uni.hideLoading()
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returning this as the effect result removes the observer and hides the loading indicator
        // when the page leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // This reruns each time the content offset changes; the offset is clamped to the header's
    // range, so content at 500 with a header max of 400 becomes 400.
    LaunchedEffect(contactListHorizontalScrollState.value) {
        syncHeaderScroll(contactListHorizontalScrollState, headerHorizontalScrollState, contactListHorizontalScrollState.value.coerceAtMost(headerHorizontalScrollState.maxValue))
    }
    LaunchedEffect(headerHorizontalScrollState.value) {
        syncContentScroll(headerHorizontalScrollState, contactListHorizontalScrollState, headerHorizontalScrollState.value.coerceAtMost(contactListHorizontalScrollState.maxValue))
    }

    // Nothing is flipped locally and the request carries no new value; the switch shows the change
    // only after a successful reload refreshes the contact data.
    fun toggle(contact: BookServiceBookContact, key: FapiaoPermissionKey) {
        scope.launch {
            Uni.showLoading("正在修改...")
            val code = try {
                postPermissionToggle(key, currentBookId.longValue, contact.userId).responseCode()
            } catch (e: Throwable) {
                logger.error("[FapiaoPermission] toggle error", e.message ?: "")
                // Any exception is treated as code 0, which sends the flow into the failure toast.
                0
            }
            Uni.hideLoading()
            if (code == 200) {
                // The list reloads before the success toast appears, so the switches already show
                // the server's state.
                reloadContacts(logger, currentBookId, currentBookRole, contacts)
                Uni.showSuccessToast("修改成功")
            } else {
                Uni.showFailToast("修改失败")
            }
        }
    }

    // The modal starts with the current alias; on cancel or blank input nothing is sent, and
    // otherwise the trimmed text is posted without a loading indicator or a success toast.
    fun editAlias(contact: BookServiceBookContact) {
        Uni.showModal(title = "修改备注名", content = contact.name, editable = true, placeholderText = "请输入备注名") { result ->
            val alias = result.content.trim()
            if (!result.confirm || alias.isBlank()) return@showModal
            scope.launch {
                val code = try {
                    // The signed-in user goes in as userId and the tapped contact goes in as
                    // targetId.
                    postAliasModify(userService.user.userId, currentBookId.longValue, contact.userId, alias).responseCode()
                } catch (e: Throwable) {
                    logger.error("[FapiaoPermission] alias error", e.message ?: "")
                    0
                }
                if (code == 200) reloadContacts(logger, currentBookId, currentBookRole, contacts) else Uni.showFailToast("修改失败")
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "发票权限", onBackClick = onBack)
        // The 90dp member cell matches the 90dp name cell in each row, so the scrolling columns
        // start at the same x position.
        Row(modifier = Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF)), verticalAlignment = Alignment.CenterVertically) {
            PermissionCell("成员", 90)
            Row(modifier = Modifier.horizontalScroll(headerHorizontalScrollState)) {
                permissionRows.forEach { row -> PermissionCell(row.title, 96) }
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by userId so they keep their identity across reloads; LazyColumn
            // rejects duplicate keys, so two contacts with the same userId would fail here.
            items(contacts.value, key = { it.userId }) { contact ->
                Row(modifier = Modifier.fillMaxWidth().padding(top = 1.dp).background(colorResource(R.color.color_FFFFFF)), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = contact.name.ifBlank { contact.nickname },
                        modifier = Modifier.width(90.dp).clickable { editAlias(contact) }.padding(horizontal = 8.dp, vertical = 12.dp),
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp
                    )
                    Row(modifier = Modifier.horizontalScroll(contactListHorizontalScrollState)) {
                        permissionRows.forEach { row ->
                            Row(modifier = Modifier.width(96.dp), horizontalArrangement = Arrangement.Center) {
                                // The new checked value is ignored, and every change goes through
                                // toggle.
                                Switch(checked = contact.permissionValue(row.key), onCheckedChange = { toggle(contact, row.key) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed-width centered header label; its width must match the column it heads.
 */
@Composable
private fun PermissionCell(text: String, width: Int) {
    Text(
        text = text,
        modifier = Modifier.width(width.dp),
        color = colorResource(R.color.color_606060),
        fontSize = displayService.getFontSize(13f).sp,
        textAlign = TextAlign.Center
    )
}

// 加载账本联系人，可选打印完成日志
private suspend fun loadContacts(
    logger: Logger,
    currentBookId: MutableLongState,
    currentBookRole: MutableState<String>,
    contacts: MutableState<List<BookServiceBookContact>>,
    printLog: Boolean = true,
) {
    // Contacts are fetched for the book ID as it is read at call time, so a change to it before
    // this call picks up the new book.
    val result = bookContactService.getContacts(currentBookId.longValue)
    // The list is replaced with whatever the service returns, including an empty list.
    contacts.value = result
    // Reading the ID again here logs the ID that was actually fetched.
    if (printLog) logger.info("加载账本联系人完成: bookId=${currentBookId.longValue} count=${contacts.value.size}")
}

// 不打印日志地重新加载联系人
private suspend fun reloadContacts(
    logger: Logger,
    currentBookId: MutableLongState,
    currentBookRole: MutableState<String>,
    contacts: MutableState<List<BookServiceBookContact>>,
) {
    // This is the same load without the completion log, used after resumes and edits.
    loadContacts(logger, currentBookId, currentBookRole, contacts, printLog = false)
}

// 提交备注名称修改
private suspend fun postAliasModify(
    userId: Long,
    bookId: Long,
    targetId: Long,
    alias: String,
): Map<String, Any> {
    // The caller reads the returned map with responseCode and checks it for 200.
    return httpManager.post(
        "accountBook/modify/contact/alias",
        mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "targetId" to targetId,
            "alias" to alias,
        ),
    )
}

// 提交单项开关切换
private suspend fun postPermissionToggle(
    key: FapiaoPermissionKey,
    currentBookId: Long,
    targetUserId: Long,
): Map<String, Any> {
    // Each key supplies its own endpoint; userId here is the member being changed, not the caller.
    return httpManager.post(
        key.api,
        mapOf(
            "userId" to targetUserId,
            "bookId" to currentBookId,
        ),
    )
}

// 横向滚动时让表头跟随内容区域
private suspend fun syncHeaderScroll(
    contactListHorizontalScrollState: ScrollState,
    headerHorizontalScrollState: ScrollState,
    clampedContentScrollValue: Int,
) {
    // This copies only while the content is being scrolled, and only if the two offsets differ, so
    // the header's own follow-up effect finds them equal and does not echo the scroll back.
    if (contactListHorizontalScrollState.isScrollInProgress && headerHorizontalScrollState.value != clampedContentScrollValue) {
        headerHorizontalScrollState.scrollTo(clampedContentScrollValue)
    }
}

// 横向滚动时让内容区域跟随表头
private suspend fun syncContentScroll(
    headerHorizontalScrollState: ScrollState,
    contactListHorizontalScrollState: ScrollState,
    clampedHeaderScrollValue: Int,
) {
    // This mirrors syncHeaderScroll: the content follows only while the header is scrolling and
    // the offsets differ, which stops the two states from chasing each other.
    if (headerHorizontalScrollState.isScrollInProgress && contactListHorizontalScrollState.value != clampedHeaderScrollValue) {
        contactListHorizontalScrollState.scrollTo(clampedHeaderScrollValue)
    }
}
