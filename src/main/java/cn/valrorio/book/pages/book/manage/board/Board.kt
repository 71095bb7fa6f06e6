/*
 * Renders a page for editing a book's announcement board: it loads the board's status and text for
 * a book id, switches it between "开启" and "关闭", edits up to 100 characters, and publishes the text
 * or saves it as a draft. The page composable keeps its state in remembered holders (board,
 * bookId, isOperating) and hands them to top-level helpers, which post to httpManager in the
 * remembered coroutine scope and write results back into those holders. isOperating is shared by
 * the toggle and publish paths, so only one request runs at a time, and the buttons are disabled
 * while it is set. After a successful toggle or publish, a sticky "book.board.refresh" event
 * carries the new status and content. Responses are parsed leniently by the as* converters at the
 * end, which accept maps, JSONObjects or JSON strings.
 */
package cn.valrorio.book.pages.book.manage.board

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.components.BoardMarquee
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Route passed to onNavigate only after the creator-or-manager check in onPermissionClick
 * succeeds.
 */
private const val PERMISSION_ROUTE = "pages/book/common/permission/permission"

/**
 * Passed as the tightSides of the nav bar's right-hand "公告权限" button press effect.
 */
private val BoardPermissionTightSides: Set<PressSide> = setOf(PressSide.Left)

/**
 * params may carry "bookId", as a number or numeric string. onBack runs from the nav bar and also
 * one second after a successful publish or draft save. onNavigate is used only for the permission
 * route.
 */
@Composable
fun BookManageBoardPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered so one logger serves every helper call made from this page instance.
    val logger = remember { Logger("BookManageBoardPage") }
    val scope = rememberCoroutineScope()
    val manager = LocalFocusManager.current
    // Starts as a default BoardInfo() until loadData succeeds. The text field edits this same
    // state, so a late load result replaces any text typed before it arrives.
    val board = remember { mutableStateOf(BoardInfo()) }
    // Zero or negative means the book is not resolved, and every action then falls back to
    // resolveBookId(params).
    val bookId = remember { mutableLongStateOf(0L) }
    // Set by toggleBoard and publishBoard before their request and cleared at the end of their
    // coroutine. While it is true, both handlers return early and the switch row and buttons are
    // disabled.
    val isOperating = remember { mutableStateOf(false) }
    val isDark = displayService.isDarkMode().collectAsState()

    val pageBg = colorResource(R.color.color_FFFFFF)
    val statusBg = colorResource(R.color.color_FFFFFF)
    val marqueeBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_F0F0F0)
    val border = colorResource(R.color.color_DCDCDC)
    val textPrimary = colorResource(R.color.color_000000)
    val textHint = colorResource(R.color.color_A9A9A9)
    val primary = Color(0xFFC40000)
    val draftColor = Color(if (isDark.value) 0xFF2F9D55 else 0xFF006000)
    // Only the exact string "开启" counts as open. Any other status, including the default before
    // loading, shows the closed layout with the draft button.
    val isOpened = board.value.status == "开启"
    val boardContent = board.value.content
    // isBlank also catches whitespace-only content, so "   " scrolls the placeholder "暂无公告"
    // instead.
    val displayContent = if (boardContent.isBlank()) "暂无公告" else boardContent

    // 参数变化时加载公告。
    LaunchedEffect(params) { loadData(params, bookId, board, logger) }
    // Clears focus and hides the soft keyboard when the page leaves composition.
    DisposableEffect(Unit) { onDispose { hideInput(manager) } }

    Column(
        modifier = Modifier.fillMaxSize().customKeyboardPan().background(pageBg)
    ) {
        // Input is hidden before onBack so the keyboard does not outlive the page.
        NavBar(title = "账本公告", onBackClick = {
            hideInput(manager)
            onBack()
        }, rightButton = {
            Box(
                modifier = Modifier.height(44.dp).pressEffectClickable(
                    position = PressPosition.Right,
                    tightSides = BoardPermissionTightSides,
                ) { onPermissionClick(scope, manager, bookId, params, onNavigate) },
                contentAlignment = Alignment.CenterEnd
            ) { Text("公告权限", color = textPrimary, fontSize = displayService.getFontSize(16f).sp, maxLines = 1) }
        })

        // 滚动公告预览。
        BoardMarqueePanel(
            text = displayContent,
            backgroundColor = marqueeBg,
            textColor = primary
        )

        // 公告状态开关行。
        BoardSwitchRow(
            opened = isOpened,
            enabled = !isOperating.value,
            backgroundColor = statusBg,
            textColor = textPrimary
        ) {
            // isOpened is the value captured at this recomposition. toggleBoard uses it only as a
            // fallback when the response carries no valid status.
            toggleBoard(scope, isOperating, bookId, params, manager, isOpened, board, logger)
        }

        // Input is cut to 100 characters here and again inside BoardTextArea. For example, pasting
        // 120 characters keeps the first 100.
        BoardTextArea(
            text = board.value.content,
            onValueChange = { board.value = board.value.copy(content = it.take(100)) },
            textColor = textPrimary,
            placeholderColor = textHint,
            backgroundColor = cardBg,
            borderColor = border,
            cursorColor = primary,
            focusManager = manager,
            modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 15.dp)
        )

        // Fixed 150dp gap between the text area and the buttons.
        Spacer(Modifier.height(150.dp))

        // An open board offers only "发布公告". A closed board also offers "保存草稿", and publishing
        // while closed tries to open the board first.
        if (isOpened) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                PublishButton(
                    text = "发布公告",
                    color = primary,
                    enabled = !isOperating.value,
                    modifier = Modifier.fillMaxWidth(0.85f)
                ) { publishBoard(scope, isOperating, board, bookId, params, manager, onBack, logger, isSaveDrafts = false) }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PublishButton(
                    text = "保存草稿",
                    color = draftColor,
                    enabled = !isOperating.value,
                    modifier = Modifier.width(100.dp)
                ) { publishBoard(scope, isOperating, board, bookId, params, manager, onBack, logger, isSaveDrafts = true) }
                PublishButton(
                    text = "发布公告",
                    color = primary,
                    enabled = !isOperating.value,
                    modifier = Modifier.padding(start = 15.dp).weight(1f)
                ) { publishBoard(scope, isOperating, board, bookId, params, manager, onBack, logger, isSaveDrafts = false) }
            }
        }
    }
}

@Composable
private fun BoardMarqueePanel(
    text: String,
    backgroundColor: Color,
    textColor: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(20.dp).background(backgroundColor),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BoardMarquee(
            text = text,
            start = true,
            step = 4f,
            loop = -1,
            alwaysScroll = true,
            fontColor = textColor,
            heightValue = 20f
        )
    }
}

@Composable
private fun BoardSwitchRow(
    opened: Boolean,
    enabled: Boolean,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    // The whole row is the tap target and stops responding while a request runs. The label names
    // the action a tap performs, so an open board reads "关闭公告".
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).background(backgroundColor)
            .clickable(enabled = enabled) { onClick() }
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (opened) "关闭公告" else "开启公告",
            color = textColor,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        // toggle2 is shown for the opened state and toggle1 otherwise.
        Image(
            painter = painterResource(if (opened) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(33.dp, 20.dp)
        )
    }
}

@Composable
private fun BoardTextArea(
    text: String,
    onValueChange: (String) -> Unit,
    textColor: Color,
    placeholderColor: Color,
    backgroundColor: Color,
    borderColor: Color,
    cursorColor: Color,
    focusManager: FocusManager,
    modifier: Modifier = Modifier
) {
    val textStyle = TextStyle(
        color = textColor,
        fontSize = displayService.getFontSize(14f).sp,
        lineHeight = displayService.getFontSize(20f).sp
    )

    // Truncates before calling onValueChange, so callers never receive more than 100 characters.
    BasicTextField(
        value = text,
        onValueChange = { onValueChange(it.take(100)) },
        modifier = modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(backgroundColor)
            .padding(10.dp),
        textStyle = textStyle,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The hint shows only while the text is blank. inner() is drawn after it, so the
                // text and cursor sit on top.
                if (text.isBlank()) {
                    Text(
                        "请输入公告(100字以内)",
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = displayService.getFontSize(20f).sp
                    )
                }
                inner()
            }
        }
    )
    // Covers the case where the text area leaves composition on its own, not only when the whole
    // page does.
    DisposableEffect(Unit) { onDispose { hideInput(focusManager) } }
}

@Composable
private fun PublishButton(
    text: String,
    color: Color,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier.height(42.dp).clip(RoundedCornerShape(21.dp))
            .background(color.copy(alpha = if (enabled) 1f else 0.55f))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, color = Color.White, fontSize = displayService.getFontSize(15f).sp)
    }
}

// ===== 辅助方法 =====

private fun hideInput(manager: FocusManager) { manager.clearFocus(); Uni.hideKeyboard() }

/**
 * Reads board.value, so callers must assign the new status and content first. The millisecond
 * token makes each sticky event differ, even when status and content repeat.
 */
private fun emitBoardRefreshEvent(bookId: MutableLongState, board: MutableState<BoardInfo>) {
    EventUtil.fireSticky("book.board.refresh", mapOf(
        "token" to System.currentTimeMillis(),
        "bookId" to bookId.longValue,
        "status" to board.value.status,
        "content" to board.value.content
    ))
}

// ===== loadData =====

private fun resolveBookId(params: Map<String, Any?>): Long {
    // asLong accepts numbers and trimmed numeric strings: " 12 " gives 12. A missing, non-numeric,
    // zero or negative value falls back to bookService.getBookId().
    val bookId = asLong(params["bookId"], 0L)
    if (bookId > 0L) return bookId
    return bookService.getBookId()
}

private suspend fun loadData(
    params: Map<String, Any?>,
    bookId: MutableLongState,
    board: MutableState<BoardInfo>,
    logger: Logger
) {
    val resolved = resolveBookId(params)
    // Stored even when it is not positive, so later handlers see it as unresolved and resolve
    // again.
    bookId.longValue = resolved
    if (resolved <= 0L) return
    // The cast to Map also runs inside runCatching, so a non-map response is logged like a network
    // error.
    runCatching {
        httpManager.post("accountBook/get/board", mapOf("bookId" to resolved)) as Map<String, Any?>
    }.onSuccess { res ->
        val info = res.map("data").toBoardInfo()
        // The board is replaced only when the code is 200 and "data" holds a valid status.
        // Otherwise the current state stays as it is and nothing is shown to the user.
        if (res.responseCode() == 200 && info != null) {
            board.value = info
        }
    }.onFailure { logger.error("[Board] loadData error", it.message.orEmpty()) }
}

// ===== 权限入口 =====

private fun onPermissionClick(
    scope: CoroutineScope,
    manager: FocusManager,
    bookId: MutableLongState,
    params: Map<String, Any?>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    hideInput(manager)
    // Prefers the id stored by loadData and resolves from params only when that id is not
    // positive.
    val resolved = bookId.longValue.takeIf { it > 0L } ?: resolveBookId(params)
    if (resolved <= 0L) { Uni.showFailToast("账本信息异常，请返回重试"); return }
    scope.launch {
        // A thrown error counts as false, so a failed check shows the same "仅账本创建人和管理员可设置" toast
        // as a refusal.
        val isCreatorOrManager = runCatching { bookPermissionService.getCreatorOrManagerAuth(resolved) }.getOrDefault(false)
        if (isCreatorOrManager) onNavigate(PERMISSION_ROUTE, mapOf("type" to "账本公告"))
        else Uni.showToast("仅账本创建人和管理员可设置")
    }
}

// ===== toggleBoard =====

private fun toggleBoard(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    bookId: MutableLongState,
    params: Map<String, Any?>,
    manager: FocusManager,
    isOpened: Boolean,
    board: MutableState<BoardInfo>,
    logger: Logger
) {
    // Drops taps while another toggle or publish is in flight.
    if (isOperating.value) return
    // Resolution happens before focus is cleared or loading is shown, so a bad id leaves the UI
    // untouched apart from the toast.
    val resolved = bookId.longValue.takeIf { it > 0L } ?: resolveBookId(params)
    if (resolved <= 0L) { Uni.showFailToast("账本信息异常，请返回重试"); return }
    hideInput(manager)
    isOperating.value = true
    Uni.showLoading("请稍后")
    scope.launch {
        runCatching {
            httpManager.post("accountBook/open/board", mapOf("bookId" to resolved)) as Map<String, Any?>
        }.onSuccess { res ->
            if (res.responseCode() == 200) {
                // Local content is kept even if the response carries text, so unsaved edits in the
                // field survive a toggle.
                val currentContent = board.value.content
                val data = res.map("data").toBoardInfo()
                // If data.status is "开启" or "关闭", it is used as is. If it is missing or anything
                // else, the status flips from isOpened: when opened is true, the result is "关闭".
                val nextStatus = data?.status?.takeIf { it == "开启" || it == "关闭" } ?: if (isOpened) "关闭" else "开启"
                board.value = board.value.copy(status = nextStatus, content = currentContent)
                emitBoardRefreshEvent(bookId, board)
                // Shows "已开启" or "已关闭" from the status just stored.
                Uni.showSuccessToast("已${board.value.status}")
            } else {
                // Uses the server's "msg", or "操作失败" when it is absent or blank.
                Uni.showFailToast(res.responseMsg("操作失败"))
            }
        }.onFailure { logger.error("[Board] toggle error", it.message.orEmpty()); Uni.showFailToast("网络异常，请稍候再试") }
        // Runs after both the success and failure branches, releasing the guard and the loading
        // dialog.
        Uni.hideLoading(); isOperating.value = false
    }
}

// ===== publishBoard =====

private fun publishBoard(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    board: MutableState<BoardInfo>,
    bookId: MutableLongState,
    params: Map<String, Any?>,
    manager: FocusManager,
    onBack: () -> Unit,
    logger: Logger,
    isSaveDrafts: Boolean
) {
    // Same re-entry guard as toggleBoard, checked before any validation toast.
    if (isOperating.value) return
    // Content is trimmed, so a whitespace-only board is rejected here before the id is checked.
    val content = board.value.content.trim()
    if (content.isBlank()) { Uni.showToast("请输入公告内容"); return }
    val resolved = bookId.longValue.takeIf { it > 0L } ?: resolveBookId(params)
    if (resolved <= 0L) { Uni.showFailToast("账本信息异常，请返回重试"); return }
    hideInput(manager)
    isOperating.value = true
    Uni.showLoading("正在发布")
    scope.launch {
        runCatching {
            // Sends the runtime user id with the trimmed content. Drafts and publishes use the
            // same endpoint and differ only in the status handling below.
            httpManager.post("accountBook/publish/board?", mapOf(
                "userId" to userService.getRuntimeUserId(), "bookId" to resolved, "content" to content
            )) as Map<String, Any?>
        }.onSuccess { res ->
            if (res.responseCode() != 200) {
                Uni.showFailToast(res.responseMsg("操作失败"))
            } else {
                // Starts from the current status, so a draft save never changes it.
                var nextStatus = board.value.status
                // 发布时若公告处于关闭状态，自动开启。
                if (!isSaveDrafts && board.value.status == "关闭") {
                    // The open call's own failure is only logged. The status is set to "开启" only
                    // when this request succeeds with code 200; otherwise it stays "关闭".
                    runCatching { httpManager.post("accountBook/open/board", mapOf("bookId" to resolved)) as Map<String, Any?> }
                        .onSuccess { if (it.responseCode() == 200) nextStatus = "开启" else logger.error("[Board] auto open error", it.responseMsg("操作失败")) }
                        .onFailure { logger.error("[Board] auto open error", it.message.orEmpty()) }
                }
                // Stores the trimmed content, so the field shows "  hi " as "hi" after saving.
                board.value = board.value.copy(status = nextStatus, content = content)
                emitBoardRefreshEvent(bookId, board)
                // Hidden here so the success toast is not covered. The call at the end of the
                // coroutine repeats it.
                Uni.hideLoading()
                Uni.showSuccessToast(if (isSaveDrafts) "保存成功" else "发布成功")
                // Keeps the toast visible for one second before leaving the page.
                delay(1000L)
                onBack()
            }
        }.onFailure { logger.error("[Board] publish error", it.message.orEmpty()); Uni.showFailToast("网络异常，请稍候再试") }
        // Reached after the failure branch, and on success after onBack returns.
        Uni.hideLoading(); isOperating.value = false
    }
}

// ===== 工具函数 =====

private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"] ?: this["status"], 0)

/**
 * A blank "msg" also falls back to the default, not only a missing one.
 */
private fun Map<String, Any?>.responseMsg(default: String): String {
    val value = asString(this["msg"], default)
    return value.ifBlank { default }
}

/**
 * Returns the nested object under key as a map, parsing a JSON string if needed. It returns null
 * when the key is absent or the value cannot be parsed.
 */
private fun Map<String, Any?>.map(key: String): Map<String, Any?>? = asMap(this[key])

// 仅接受“开启”/“关闭”两种状态，否则返回 null。
private fun Map<String, Any?>?.toBoardInfo(): BoardInfo? {
    if (this == null) return null
    val status = asString(this["status"])
    if (status != "开启" && status != "关闭") return null
    // Content falls back to "" when it is missing or is not a string, number or boolean.
    return BoardInfo(
        status = status,
        content = asString(this["content"])
    )
}

// ===== JSON / 类型转换工具 =====

private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Copies keys in iteration order. JSONObject.NULL becomes Kotlin null, while nested JSONObject and
 * JSONArray values are stored unconverted.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val output = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        output[key] = opt(key).takeUnless { it == JSONObject.NULL }
    }
    return output
}

/**
 * true becomes 1 and false becomes 0. "4.2" yields the default because toLongOrNull rejects
 * decimals, while the number 4.2 truncates to 4.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

/**
 * Numbers truncate, so a code of 200.0 reads as 200. responseCode uses "status" only when "code"
 * is absent or null.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

/**
 * Maps, lists and other types give the default rather than their toString text.
 */
private fun asString(value: Any?, default: String = ""): String = when (value) {
    null, JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}
