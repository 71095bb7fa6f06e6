/*
 * Manages a shop's board, with an open/closed status and up to 100 characters of text. The page
 * resolves the store id, loads the board once, and keeps it in a BoardInfo state that the switch,
 * the text field and both action buttons share. toggle and publish share one operating flag, so
 * only one request runs at a time. Server work is done by openBoard and publishBoard: after a
 * successful change they update the state and fire a sticky "shop.board.reload" with the store id,
 * status and content. publishBoard calls openBoard when publishing a closed board.
 */
package cn.valrorio.shop.pages.shop.manage.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val PERMISSION_ROUTE = "pages/book/common/permission/permission"

/**
 * The shop's board: its open/closed switch, its text, a draft save and publish. The shop home reads
 * the result on "shop.board.reload".
 */
@Composable
fun ShopManageBoardPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageBoardPage") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val board = remember { mutableStateOf(BoardInfo()) }
    val storeId = remember { mutableLongStateOf(0L) }
    val operating = remember { mutableStateOf(false) }
    // Only the exact status "开启" counts as open. Any other value, including an empty one, is
    // treated as closed, so toggling it sends "开启".
    val opened = board.value.status == "开启"

    LaunchedEffect(Unit) {
        // A positive "storeId" param wins. A missing, non-numeric, zero or negative one falls back
        // to the shop service's store id.
        storeId.longValue = params["storeId"]?.toString()?.toLongOrNull()?.takeIf { it > 0L } ?: getShopService().getStoreId()
        val info = getShopService().getBoard(storeId.longValue)
        board.value = BoardInfo(status = info.status, content = info.content)
    }
    // These are two separate effects, each keyed on Unit, so each is created once and disposed
    // when the page leaves composition.
    DisposableEffect(Unit) { BoardPageDisposable() }
    DisposableEffect(Unit) { FocusClearDisposable(focusManager) }

    // The operating guard drops taps while a request runs. The flag is cleared after openBoard
    // returns whatever the outcome, because openBoard catches its own exceptions.
    fun toggle() {
        if (operating.value) return
        focusManager.clearFocus()
        operating.value = true
        scope.launch {
            openBoard(storeId.longValue, if (opened) "关闭" else "开启", board, logger)
            operating.value = false
        }
    }

    fun publish(isSaveDrafts: Boolean) {
        if (operating.value) return
        // The trimmed text is both validated and sent. "  hi  " is published as "hi", and
        // whitespace-only text stops here with a toast and no request.
        val content = board.value.content.trim()
        if (content.isBlank()) {
            Uni.showToast("请输入公告内容")
            return
        }
        focusManager.clearFocus()
        operating.value = true
        scope.launch {
            publishBoard(storeId.longValue, content, isSaveDrafts, board, onBack, logger)
            operating.value = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        NavBar(
            title = "店铺公告",
            onBackClick = onBack,
            rightButton = {
                Text(
                    "公告权限",
                    modifier = Modifier.padding(end = 12.dp).clickable {
                        focusManager.clearFocus()
                        onNavigate(PERMISSION_ROUTE, mapOf("type" to "店铺公告", "storeId" to storeId.longValue))
                    },
                )
            },
        )
        // The preview shows one line of the current, unsaved text, or "暂无公告" while the text is
        // blank.
        Text(
            board.value.content.ifBlank { "暂无公告" },
            color = Color(0xFFC40000),
            maxLines = 1,
            modifier = Modifier.fillMaxWidth().background(Color(0xFFF0F0F0)).padding(12.dp),
        )
        Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !operating.value) { toggle() }.padding(16.dp)) {
            Text("公告状态", modifier = Modifier.weight(1f))
            Text(board.value.status)
        }
        // take(100) caps the text, so pasting 150 characters keeps the first 100.
        BasicTextField(
            value = board.value.content,
            onValueChange = { board.value = board.value.copy(content = it.take(100)) },
            modifier = Modifier.fillMaxWidth().padding(15.dp).height(150.dp).background(Color(0xFFF0F0F0)).padding(10.dp),
        )
        Row(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
            // A closed board can also be saved as a draft without opening it.
            if (!opened) {
                Text(
                    "保存草稿",
                    color = Color.White,
                    modifier = Modifier.background(Color(0xFF006000)).clickable(enabled = !operating.value) { publish(true) }.padding(12.dp),
                )
            }
            Text(
                "发布公告",
                color = Color.White,
                modifier = Modifier.padding(start = 15.dp).weight(1f).background(Color(0xFFC40000))
                    .clickable(enabled = !operating.value) { publish(false) }.padding(12.dp),
            )
        }
    }
}

/**
 * The event is fired sticky with the store id, status and content after each successful change.
 */
private fun emitBoardReload(storeId: Long, board: BoardInfo) {
    EventUtil.fireSticky(
        "shop.board.reload",
        mapOf("storeId" to storeId, "status" to board.status, "content" to board.content),
    )
}

/**
 * A missing or non-numeric "code" yields 0, which every caller treats as failure.
 */
private fun responseCode(response: Map<String, Any?>): Int = (response["code"] as? Number)?.toInt() ?: 0

/**
 * Switches the board to [nextStatus]. Path chosen beside the book's `accountBook/open/board`.
 */
private suspend fun openBoard(storeId: Long, nextStatus: String, board: MutableState<BoardInfo>, logger: Logger): Boolean {
    // The loading dialog is hidden on both the success and exception paths before any toast is
    // shown. The function returns true only after the state has been updated and the reload fired.
    Uni.showLoading("请稍后")
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/open/board",
            mapOf("userId" to getUserService().getRuntimeUserId(), "storeId" to storeId, "status" to nextStatus),
        )
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showFailToast(response["msg"]?.toString() ?: "操作失败")
            return false
        }
        // The local status changes only after a 200, so a failed request leaves the switch as it
        // was.
        board.value = board.value.copy(status = nextStatus)
        emitBoardReload(storeId, board.value)
        Uni.showSuccessToast("已$nextStatus")
        return true
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[ShopManageBoard] open board error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
        return false
    }
}

/**
 * Publishes the content (or saves it as a draft); publishing a closed board opens it. Path chosen
 * beside the book's `accountBook/publish/board`.
 */
private suspend fun publishBoard(
    storeId: Long,
    content: String,
    isSaveDrafts: Boolean,
    board: MutableState<BoardInfo>,
    onBack: () -> Unit,
    logger: Logger,
) {
    Uni.showLoading("正在发布")
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/publish/board",
            mapOf("userId" to getUserService().getRuntimeUserId(), "storeId" to storeId, "content" to content),
        )
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showFailToast(response["msg"]?.toString() ?: "操作失败")
            return
        }
        // The content is stored locally before the open step. If opening a closed board fails,
        // openBoard has already shown its failure toast, and this returns without firing the
        // reload or leaving the page.
        board.value = board.value.copy(content = content)
        // A draft save skips the open step. Publishing a board that is "关闭" calls openBoard first,
        // which shows its own "已开启" toast before "发布成功".
        if (!isSaveDrafts && board.value.status == "关闭" && !openBoard(storeId, "开启", board, logger)) return
        emitBoardReload(storeId, board.value)
        Uni.showSuccessToast(if (isSaveDrafts) "保存成功" else "发布成功")
        // The one-second pause keeps the success toast visible before leaving the page.
        delay(1000)
        onBack()
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[ShopManageBoard] publish board error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
