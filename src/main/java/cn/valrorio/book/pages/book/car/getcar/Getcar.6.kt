package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private const val GETCAR_MAX_IMAGE_COUNT = 5

internal fun handleWxResult(
    wxEvent: MutableState<String>,
    wxSubscription: MutableState<String>,
    ownerInfo: MutableState<CarOwnerInfo>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    busy: MutableState<Boolean>,
    value: Any?
) {
    val event = value.asGetcarEventMap()
    // The wx number is read from the "wx" key, falling back to the whole value as a string when
    // the payload is not a map.
    val wxNumber = event["wx"].asGetcarString(value.asGetcarString())
    if (wxNumber.isNotBlank()) {
        val nextOwnerInfo = getOwnerInfo(ownerInfo).copy(wx = wxNumber)
        setOwnerInfo(ownerInfo, nextOwnerInfo)
        // The new info is passed as an override, so the saved snapshot carries the updated wx
        // value directly.
        GetcarPageStateCache.save(
            currentSnapshot(
                curItem,
                curItemId,
                ownerInfo,
                routeState,
                bookData,
                ownerInfoOverride = nextOwnerInfo
            )
        )
    }
    // Busy is cleared and the callback dropped even when no wx number came back, so each
    // subscription fires at most once.
    setBusy(busy, false)
    unregisterWxCallback(wxEvent, wxSubscription)
}

private fun chooseOwnerImages(
    uploads: List<CoordinatedImageUpload>,
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    ownerInfo: MutableState<CarOwnerInfo>,
    uploadKey: String
) {
    Uni.hideKeyboard()
    if (!guardEdit(canEdit, routeState)) return
    // Uploads still in progress count against the image limit.
    val remaining = GETCAR_MAX_IMAGE_COUNT - getOwnerInfo(ownerInfo).imgList.size - uploads.size
    // For example, 3 saved images plus 2 still uploading leaves 5 - 3 - 2 = 0 slots.
    if (remaining <= 0) {
        // Clearing is offered only when nothing is uploading, so the reset cannot race pending
        // uploads.
        if (uploads.isNotEmpty()) {
            Uni.showToast("已有图片正在上传")
            return
        }
        Uni.showModal(
            content = "已经有${GETCAR_MAX_IMAGE_COUNT}张照片了,是否清空现有照片？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "清空"
        ) { result ->
            if (result.confirm) {
                setOwnerInfo(ownerInfo, getOwnerInfo(ownerInfo).copy(imgList = emptyList()))
                // Queued uploads for this key are cleared along with the saved list.
                ReliableImageUploadCoordinator.clear(uploadKey)
            }
        }
        return
    }
    // take(remaining) enforces the limit even if the picker returns more paths than requested.
    Uni.chooseImage(remaining) { paths ->
        ReliableImageUploadCoordinator.enqueue(uploadKey, paths.take(remaining))
    }
}

private fun retryOwnerImage(
    uploadKey: String,
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    localPath: String
) {
    if (!guardEdit(canEdit, routeState)) return
    ReliableImageUploadCoordinator.retry(uploadKey, localPath)
}

private fun openImagePreview(
    ownerInfo: MutableState<CarOwnerInfo>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    busy: MutableState<Boolean>,
    onNavigateCallback: State<(url: String, data: Map<String, Any?>) -> Unit>,
    url: String
) {
    Uni.hideKeyboard()
    val previewUrl = url.trim()
    if (previewUrl.isBlank()) return
    // An unknown URL opens the preview at the first image.
    val index = getOwnerInfo(ownerInfo).imgList.indexOf(previewUrl).takeIf { it >= 0 } ?: 0
    navigateToChild(
        curItem, curItemId, ownerInfo, routeState, bookData, busy, onNavigateCallback,
        "pages/common/image-preview/image-preview",
        mapOf("urls" to getOwnerInfo(ownerInfo).imgList, "index" to index, "showDelete" to false, "delAuth" to false)
    )
}

private fun deleteOwnerImage(
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    ownerInfo: MutableState<CarOwnerInfo>,
    index: Int
) {
    Uni.hideKeyboard()
    // An out-of-range index is ignored without asking.
    if (!guardEdit(canEdit, routeState) || index !in getOwnerInfo(ownerInfo).imgList.indices) return
    Uni.showModal(
        content = "确定删除这张照片吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "删除"
    ) { result ->
        if (result.confirm) {
            // The list is re-read on confirm, and only that position is removed, so an equal URL
            // elsewhere stays.
            setOwnerInfo(
                ownerInfo,
                getOwnerInfo(ownerInfo).copy(imgList = getOwnerInfo(ownerInfo).imgList.filterIndexed { imagePosition, _ -> imagePosition != index })
            )
        }
    }
}

private fun openChannelSelector(
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    channelEvent: MutableState<String>,
    channelSubscription: MutableState<String>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    ownerInfo: MutableState<CarOwnerInfo>,
    bookData: MutableState<GetcarBookData>,
    busy: MutableState<Boolean>,
    onNavigateCallback: State<(url: String, data: Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    if (!guardEdit(canEdit, routeState)) return
    // Any earlier channel listener is removed before a new one is registered.
    unregisterChannelCallback(channelEvent, channelSubscription)
    // The timestamp gives each selector session its own event name.
    val event = "getcar_update_channel_${System.currentTimeMillis()}"
    setChannelEvent(channelEvent, event)
    setChannelSubscription(channelSubscription, EventUtil.on(event) { payload ->
        val value = payload.asGetcarEventMap()
        // Accept the channel name and id under any of the keys the picker may send.
        val channelName = value["getCarChannel"].asGetcarString(
            value["name"].asGetcarString(
                value["itemName"].asGetcarString(
                    value["item"].asGetcarString(value["value"].asGetcarString(value["title"].asGetcarString()))
                )
            )
        )
        // The key "value" is tried for both the name and the id.
        val channelId = value["getCarChannelId"].asGetcarLong(
            value["id"].asGetcarLong(value["itemId"].asGetcarLong(value["value"].asGetcarLong()))
        )
        setCurItem(curItem, channelName)
        setCurItemId(curItemId, channelId)
        GetcarPageStateCache.save(
            currentSnapshot(curItem, curItemId, ownerInfo, routeState, bookData, channelName, channelId)
        )
        setBusy(busy, false)
        unregisterChannelCallback(channelEvent, channelSubscription)
    })
    navigateToChild(
        curItem, curItemId, ownerInfo, routeState, bookData, busy, onNavigateCallback,
        "pages/book/common/custom/items",
        mapOf(
            "title" to "选择收车渠道",
            "type" to "carChannel",
            "event" to event,
            "book" to getBookData(bookData).toRouteMap(),
            "curItem" to getCurItem(curItem),
            "curItemId" to getCurItemId(curItemId),
            "cancel" to true
        ),
        true
    )
}
