package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.R
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarBatteryReport")

private fun saveReport(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    permissionFlag: MutableState<Boolean>,
    pageStatus: MutableIntState,
    value1: MutableState<String>,
    items: MutableState<List<String>>,
    data: MutableState<BatteryReportData>,
    saving: MutableState<Boolean>,
    pageKey: String,
    latestOnBack: State<() -> Unit>
) {
    // Checked first, so a refused user never sees the saving flag or a loading dialog.
    if (!checkModifyPermission(routeState, permissionFlag)) {
        return
    }
    // The value is captured before the request, so edits made while saving are not sent.
    val reportValue = currentReportValue(pageStatus, value1, items, data)
    setSaving(saving, true)
    val state = routeStateValue(routeState)
    // A bill id of 0 means there is nothing to save on the server, so the value goes back through
    // the callback and the page closes at once.
    if (state.billId == 0L) {
        saveReportFireCallback(reportValue, routeState)
        finishPage(pageKey, latestOnBack)
        return
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            // The request runs on the IO dispatcher. The loading dialog is hidden on every path
            // before any toast.
            val response = withContext(Dispatchers.IO) {
                requestSave(reportValue, routeState)
            }
            Uni.hideLoading()
            // Only code 200 counts as success. Any other code shows the server message, or "保存失败"
            // when there is none.
            if (responseCode(response) == 200) {
                saveReportFinishRemote(scope, reportValue, routeState, pageKey, latestOnBack)
            } else {
                Uni.showFailToast(responseMessage(response, "保存失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[BatteryReport] save failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Fires only when the caller passed a non-blank callback id. The same value is sent under both
 * "batteryReport" and "value", so a listener reading either key gets it.
 */
private fun saveReportFireCallback(value: String, routeState: MutableState<BatteryReportRouteState>) {
    val state = routeStateValue(routeState)
    if (state.callbackId.isNotBlank()) {
        EventUtil.fire(
            state.callbackId,
            mapOf("batteryReport" to value, "value" to value)
        )
    }
}

private fun saveReportFinishRemote(
    scope: CoroutineScope,
    value: String,
    routeState: MutableState<BatteryReportRouteState>,
    pageKey: String,
    latestOnBack: State<() -> Unit>
) {
    // The callback fires before the delay, so the caller has the value even if the page is gone
    // before the second ends.
    saveReportFireCallback(value, routeState)
    Uni.showSuccessToast("保存成功")
    scope.launch {
        // Waits 1000 ms so the success toast is visible before the page closes.
        delay(1000L)
        finishPage(pageKey, latestOnBack)
    }
}

private fun openShareItemSelector(
    eventId: MutableState<String>,
    subscription: MutableState<String>,
    requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    items: MutableState<List<String>>,
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    saving: MutableState<Boolean>,
    pageStatus: MutableIntState,
    data: MutableState<BatteryReportData>,
    value1: MutableState<String>,
    itemsState: MutableState<List<String>>,
    flag1: MutableState<Boolean>,
    flag2: MutableState<Boolean>,
    flag3: MutableState<Boolean>,
    latestOnEvent: State<(String, Map<String, Any?>) -> Unit>
) {
    // Drop any earlier selector listener first, so at most one reply listener is live at a time.
    unregisterShareSelectorCallback(eventId, subscription)
    // The selector page replies on a one-off event; the listener is dropped after the first reply.
    val eventName = "battery-report-share-items-" + System.currentTimeMillis() + "-" + (0..9999).random()
    // The timestamp plus a random 0..9999 suffix keeps names from separate openings apart, so a
    // late reply cannot reach a newer listener.
    setShareItemsEventId(eventId, eventName)
    setShareSubscription(
        subscription,
        EventUtil.on(eventName) { payload ->
            val selected = asStringList(payload)
            // An empty selection falls back to the default items, so a share request never gets an
            // empty list.
            val list = selected.ifEmpty { defaultShareItems() }
            // Stored before the share runs, so the drawer's top slot shows this choice the next
            // time it opens.
            setShareItems(items, list)
            unregisterShareSelectorCallback(eventId, subscription)
            // requestShareWithItems is a Ref, so the function stored in it when the reply arrives
            // is the one called, not the one present at registration.
            requestShareWithItems.element.invoke(list)
        }
    )
    navigateChild(
        pageKey,
        routeState,
        saving,
        pageStatus,
        data,
        value1,
        itemsState,
        flag1,
        flag2,
        flag3,
        items,
        eventId,
        latestOnEvent,
        "pages/book/common/muti_selector/muti_selector",
        mapOf(
            "title" to "选择项目",
            "event" to eventName,
            "hideNoLimit" to true,
            "item" to shareItemsValue(items),
            "list" to shareSelectorItems().map { it.toMap() }
        )
    )
}

private fun openShareDrawer(
    controller: ShareDrawerController,
    items: MutableState<List<String>>,
    eventId: MutableState<String>,
    subscription: MutableState<String>,
    requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    saving: MutableState<Boolean>,
    pageStatus: MutableIntState,
    data: MutableState<BatteryReportData>,
    value1: MutableState<String>,
    itemsState: MutableState<List<String>>,
    flag1: MutableState<Boolean>,
    flag2: MutableState<Boolean>,
    flag3: MutableState<Boolean>,
    latestOnEvent: State<(String, Map<String, Any?>) -> Unit>,
    scope: CoroutineScope,
    info: BatteryShareInfo
) {
    // The link is trimmed. A blank link stops here with a toast and no drawer opens.
    val link = info.href.trim()
    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    val topSlot = if (info.showItems) {
        // Items are joined with "、", for example ["A","B"] becomes "A、B".
        val current = shareItemsValue(items).ifEmpty { defaultShareItems() }
        ShareDrawerTopSlot(
            title = "选择项目",
            value = current.joinToString("、"),
            onClick = {
                openShareItemSelectorFromDrawer(controller, eventId, subscription, requestShareWithItems, items, pageKey, routeState, saving, pageStatus, data, value1, itemsState, flag1, flag2, flag3, latestOnEvent)
            },
            valueMaxWidth = 280f
        )
    } else {
        null
    }
    // The 企业微信 entry goes through the system share sheet, not a dedicated platform.
    controller.open(
        ShareDrawerOptions(
            topSlot = topSlot,
            options = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    imageRes = R.drawable.wx,
                    onClick = {
                        shareWechatFriend(scope, link, info)
                    }
                ),
                ShareDrawerItem(
                    id = "wechat_moments",
                    label = "朋友圈",
                    imageRes = R.drawable.pyq,
                    onClick = {
                        shareMoments(scope, link, info)
                    }
                ),
                ShareDrawerItem(
                    id = "wechat_work",
                    label = "企业微信",
                    imageRes = R.drawable.wxwork,
                    onClick = {
                        shareSystem(info, link, scope)
                    }
                ),
                ShareDrawerItem(
                    id = "copy",
                    label = "复制链接",
                    imageRes = R.drawable.copy,
                    onClick = {
                        copyShareLink(link)
                    }
                )
            ),
            background = true,
            cancelText = "取消"
        )
    )
}

private fun openShareItemSelectorFromDrawer(
    controller: ShareDrawerController,
    eventId: MutableState<String>,
    subscription: MutableState<String>,
    requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    items: MutableState<List<String>>,
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    saving: MutableState<Boolean>,
    pageStatus: MutableIntState,
    data: MutableState<BatteryReportData>,
    value1: MutableState<String>,
    itemsState: MutableState<List<String>>,
    flag1: MutableState<Boolean>,
    flag2: MutableState<Boolean>,
    flag3: MutableState<Boolean>,
    latestOnEvent: State<(String, Map<String, Any?>) -> Unit>
) {
    // The drawer is closed before the selector page opens, so the two are never shown together.
    controller.close()
    openShareItemSelector(
        eventId = eventId,
        subscription = subscription,
        requestShareWithItems = requestShareWithItems,
        items = items,
        pageKey = pageKey,
        routeState = routeState,
        saving = saving,
        pageStatus = pageStatus,
        data = data,
        value1 = value1,
        itemsState = itemsState,
        flag1 = flag1,
        flag2 = flag2,
        flag3 = flag3,
        latestOnEvent = latestOnEvent
    )
}

private fun shareWechatFriend(scope: CoroutineScope, href: String, info: BatteryShareInfo) {
    scope.launch {
        shareWechatFriendRemote(href, info)
    }
}

private fun shareMoments(scope: CoroutineScope, href: String, info: BatteryShareInfo) {
    scope.launch {
        shareMomentsRemote(href, info)
    }
}

private fun shareSystem(info: BatteryShareInfo, href: String, scope: CoroutineScope) {
    getShareService().share(
        platform = SharePlatform.SYSTEM,
        content = ShareContent(
            type = ShareType.LINK,
            title = info.title,
            description = info.summary,
            imageUrl = info.imageUrl,
            url = href
        )
    )
    // The remote step is launched right after the share call returns, whatever the user then does
    // in the sheet.
    scope.launch {
        shareSystemRemote()
    }
}

private fun copyShareLink(href: String) {
    Uni.setClipboardData(href)
    Uni.showToast("已复制到剪贴板")
}
