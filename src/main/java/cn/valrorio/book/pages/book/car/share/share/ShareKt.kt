/*
 * Sends a car bill out to the returned-cars list or restores it, and supplies the share page's
 * book row and its book and store lists. onExit reads the bill's exitStatus to pick the action,
 * checks permission and runs one or two confirmation modals. It then launches submitExit with the
 * matching endpoint. submitExit posts the user, bill and book ids, reports the result by toast,
 * updates shared bill state or emits a reload event, and then invokes the page's reload callback.
 * The list loaders map entries from bookService and shopService into share items.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.book.services.responseCode

private val shareLogger = Logger("SharePage")

/**
 * Posts the action to url and applies the result: exitStatus true means the bill is being sent
 * out, false means it is restored. It must run in a coroutine because of the IO switch and the
 * delay.
 */
internal suspend fun submitExit(
    scope: CoroutineScope,
    billState: MutableState<ShareBill>,
    bookState: MutableState<ShareBookItem>,
    reloadState: State<() -> Unit>,
    url: String,
    exitStatus: Boolean,
) {
    val actionText = if (exitStatus) "退库" else "还原"
    val actionResultText = if (exitStatus) "退库" else "还原"
    Uni.showLoading(title = "正在${actionResultText}")
    try {
        // The request runs on Dispatchers.IO. The body carries the current user id and the bill
        // and book ids, read when the request starts.
        val data = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url, mapOf(
                    "userId" to userService.getUser().userId,
                    "billId" to billState.value.billId,
                    "bookId" to bookState.value.bookId,
                )
            )
        }
        // Loading is hidden before the status check, so both the failure and success paths
        // continue without the spinner. The catch block hides it for thrown errors.
        Uni.hideLoading()
        // Any code other than 200 counts as failure. responseMsg gets a fallback text such as
        // "退库失败" (return failed).
        if (responseCode(data) != 200) {
            Uni.showFailToast(
                data.responseMsg("${actionResultText}失败")
            )
            return
        }
        Uni.showToast(title = "${actionResultText}成功")
        // The behavior log is launched separately in the passed scope, so the state updates below
        // do not wait for it.
        scope.launch(Dispatchers.IO) {
            systemService.reportBehaviorLog("退库", "车辆$actionText")
        }
        // After a send-out, the bill's status is updated and the bill is removed from
        // billRefreshService's stock and sold lists. After a restore, only an exit-reload event is
        // emitted.
        if (exitStatus) {
            emitUpdateBillStatus(billState)
            billRefreshService.delBillStock(billState.value.billId)
            billRefreshService.delBillSold(billState.value.billId)
        } else {
            emitExitReload()
        }
        // Waits one second, then calls the reload callback twice. Reading reloadState.value on
        // each call uses whatever callback is current at that moment.
        delay(1000)
        repeat(2) {
            reloadState.value()
        }
    } catch (e: Exception) {
        // Catches exceptions from the request and from the steps after it, so a failure after the
        // success toast also shows this network-error toast. Only the message is logged.
        shareLogger.error("[SharePage] submitExit error", e.message)
        Uni.hideLoading()
        Uni.showFailToast(title = "网络异常，请稍后再试")
    }
}

/**
 * Handles the exit/restore button. A bill exitStatus of 0 means the bill has not been sent out, so
 * the action is a send-out; any other value means a restore.
 */
internal fun onExit(
    scope: CoroutineScope,
    billState: MutableState<ShareBill>,
    bookState: MutableState<ShareBookItem>,
    reloadState: State<() -> Unit>,
) {
    // 区分车辆出库和车辆还原
    val exitStatus = billState.value.exitStatus == 0
    // 权限校验
    if (!exitStatus && !bookState.value.carCreate) {
        // Restoring requires carCreate on the book. Without it, a single-button notice is shown
        // and nothing is sent.
        Uni.showModal(
            content = "您暂无权限还原到账本里！如有需要，请联系账本管理员给您开通上架车辆权限即可。",
            showCancel = false,
            confirmText = "确定",
        )
        return
    }
    // The click is logged before any confirmation, so cancelled actions are logged too.
    scope.launch(Dispatchers.IO) {
        systemService.reportBehaviorLog("点击", if (exitStatus) "退库" else "还原")
    }
    // 还原弹窗
    if (!exitStatus) {
        // A blank saleStatus is shown as "库存" (stock), so the prompt reads "确定还原成库存吗？".
        val saleStatus = billState.value.saleStatus.ifBlank { "库存" }
        Uni.showModal(
            content = "确定还原成${saleStatus}吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) {
            if (!it.confirm) {
                return@showModal
            }
            // The launch is needed because the modal callback is not a suspend context.
            val url = "bill/update/status_target"
            scope.launch {
                submitExit(scope, billState, bookState, reloadState, url, exitStatus)
            }
        }
        // onExit returns right away in both branches. The network call happens later, only from
        // the modal callbacks.
        return
    } else {
        // 退库弹窗
        val content = if (billState.value.saleStatus == "已售") {
            "“退库”≠“改成库存”车辆，退库的车辆统一在账本首页右上角“更多”→“退库车辆”里，如需改成库存车辆，请选择“改成库存”；确定退库吗？"
        } else {
            "退库的车辆统一在账本首页右上角“更多”→“退库车辆”里，确定退库吗？"
        }
        // A send-out needs two confirmations: this generic one, then a second whose text depends
        // on saleStatus. For "已售" (sold), the second text adds that sending out is not the same as
        // changing the car to stock.
        Uni.showModal(
            content = "确定发送到退库车辆里吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { firstResult ->
            if (!firstResult.confirm) {
                return@showModal
            }
            // 第一次确认后再展示具体说明
            Uni.showModal(
                content = content,
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定",
            ) {
                if (!it.confirm) {
                    return@showModal
                }
                // The exit endpoint is called only after both confirmations.
                val url = "bill/update/exit_bill"
                scope.launch {
                    submitExit(scope, billState, bookState, reloadState, url, exitStatus)
                }
            }
        }
        return
    }
}

/**
 * Draws one target-book row. Tapping anywhere on the 55dp row calls onClick, and all colors come
 * from the caller.
 */
@Composable
internal fun ShareBookRow(
    item: ShareBookItem,
    panelBackground: Color,
    primaryText: Color,
    weakText: Color,
    dividerColor: Color,
    arrowColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .background(panelBackground)
                .clickable(onClick = onClick)
                .padding(0.dp, 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left beside the trailing arrow, so a long
            // book name is cut with an ellipsis.
            Column(
                modifier = Modifier.weight(1f).padding(15.dp, 0.dp, 0.dp, 0.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The 15 is passed through displayService.getFontSize before use.
                Text(
                    text = item.bookName,
                    color = primaryText,
                    fontSize = displayService.getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Manager-role items, and items whose bookRole is "管理员" (admin) or "合伙人"
                // (partner), show the icon from bookRoleIconRes. All others show roleName as one
                // line of text.
                if (item.managerRole || item.bookRole == "管理员" || item.bookRole == "合伙人") {
                    Image(
                        painter = painterResource(bookRoleIconRes(item)),
                        contentDescription = null,
                        modifier = Modifier.padding(0.dp, 2.dp, 0.dp, 0.dp).size(54.dp, 12.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text(
                        text = item.roleName,
                        color = weakText,
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(0.dp, 2.dp, 0.dp, 0.dp),
                        maxLines = 1
                    )
                }
            }
            Icon("\uEAC3", 14f, arrowColor, modifier = Modifier.padding(0.dp, 0.dp, 15.dp, 0.dp))
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Excludes the current book by id and every book of type "总览账本" (overview book), keeping
 * bookService.books order. The result is empty when no other book qualifies.
 */
internal suspend fun loadBookItems(
    currentBook: ShareBookItem
): List<ShareBookItem> {
    return bookService.books
        .filter { it.bookId != currentBook.bookId && it.bookType != "总览账本" }
        .map {
            it.toShareBookItem()
        }
}

internal suspend fun loadStoreItems(): List<ShareStoreItem> {
    val userId = userService.user.userId
    // A userId of 0 or less skips the store request, so such a user always gets the full shop list
    // through the fallback below.
    val storesOnline = if (userId > 0) shopService.getStores(userId) else emptyList()
    // Fall back to the full shop list when the user has no stores
    val stores = storesOnline.ifEmpty {
        shopService.getShopList()
    }
    // Entries with market set are dropped after the fallback, so the result can be empty even when
    // the shop list is not.
    return stores
        .filterNot { it.market }
        .map {
            it.toShareStoreItem()
        }
}
