package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarNotepad")

internal data class NoteChip(
    val icon: String,
    val text: String,
    val bg: Color,
    val color: Color,
)

internal data class NotepadPageParams(
    val noteType: String = "business",
    val billId: Long = -1L,
    val bookId: Long = -1L,
    val canModifyInfo: Boolean = true,
    val canAddBill: Boolean = true,
    val showDelete: Boolean = true,
    val showShare: Boolean = true,
    val closed: Boolean = false,
    val closeAccount: Boolean = false,
    val pageTitle: String = "",
    val target: NoteBookTarget? = null,
    val callbackId: String = "",
    val source: String = "",
)

internal data class SwipeMetrics(
    val offsetPx: Float,
    val threshold: Float,
)

internal data class NotepadCarQuickData(
    val plate: String = "",
    val plateColor: String = "",
    val frame: String = "",
    val brand: String = "",
)

private fun notepadScreenPageType(state: MutableState<String>): String {
    return state.value
}

private fun notepadScreenBill(state: MutableState<NotepadData>): NotepadData {
    return state.value
}

private fun notepadScreenFormInitialized(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun notepadScreenSetFormInitialized(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun notepadScreenOverviewAllowed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun notepadScreenSetOverviewAllowed(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun notepadScreenResultEmitted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun notepadScreenSetResultEmitted(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun notepadScreenIntStateValue(state: MutableIntState): Int {
    return state.intValue
}

private fun notepadScreenIsOverviewAuth(params: NotepadPageParams, state: MutableState<Boolean>): Boolean =
    !params.closed && params.target == null && notepadScreenOverviewAllowed(state)

private fun notepadScreenShowInfo(msg: String) {
    Uni.showModal(content = msg, showCancel = false, confirmText = "确定")
}

/**
 * Closed is checked before target, so a closed account shows the closed message even when viewing
 * as another member.
 */
private fun notepadScreenCheckOverviewAuth(params: NotepadPageParams, state: MutableState<Boolean>): Boolean {
    if (notepadScreenIsOverviewAuth(params, state)) return true
    when {
        params.closed -> notepadScreenShowInfo("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
        params.target != null -> notepadScreenShowInfo("您正在以${params.target?.name.orEmpty().ifBlank { "目标成员" }}的身份查看车辆无法操作！")
        else -> notepadScreenShowInfo("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    }
    return false
}

private fun notepadScreenCheckModifyInfoAuth(params: NotepadPageParams): Boolean {
    if (params.canModifyInfo) return true
    // Only "personal" and "my" count as personal notes. Every other type is reported as public.
    val type = if (params.noteType == "personal" || params.noteType == "my") "个人便签" else "公共便签"
    notepadScreenShowInfo("您暂无权限修改${type}，请联系账本创建人开通权限")
    return false
}

private fun notepadScreenEmitResult(
    params: NotepadPageParams,
    dataState: MutableState<NotepadData>,
    callbackFiredState: MutableState<Boolean>,
    action: String,
    deleted: Boolean,
    data: NotepadData = notepadScreenBill(dataState),
) {
    // Without a callback id, nothing is sent and the flag stays unset.
    if (params.callbackId.isBlank()) return
    EventUtil.fire(params.callbackId, mapOf("action" to action, "notepad" to data.toRouteMap(), "deleted" to deleted))
    // Setting the flag here keeps the later close check from firing a second event for this page.
    notepadScreenSetResultEmitted(callbackFiredState, true)
}

private fun notepadScreenEmitCloseIfNeeded(params: NotepadPageParams, state: MutableState<Boolean>) {
    // The close event fires at most once and never after a result was emitted. A save or delete
    // result therefore isn't followed by a "close".
    if (notepadScreenResultEmitted(state) || params.callbackId.isBlank()) return
    EventUtil.fire(params.callbackId, mapOf("action" to "close"))
    notepadScreenSetResultEmitted(state, true)
}

private fun notepadScreenReplaceImages(dataState: MutableState<NotepadData>, imgList: List<String>) {
    notepadScreenSetBill(dataState, notepadScreenBill(dataState).copy(imgList = imgList))
}

private fun notepadScreenLoadDetail(
    params: NotepadPageParams,
    scope: CoroutineScope,
    statusState: MutableState<String>,
    dataState: MutableState<NotepadData>,
    loadingState: MutableState<Boolean>,
    back: () -> Unit,
) {
    val userId = currentUserId()
    // Missing user, bill or book ids skip the request entirely. The page opens as a new note and
    // is marked initialized right away.
    if (userId <= 0L || params.billId <= 0L || params.bookId <= 0L) {
        notepadScreenSetPageType(statusState, "新建")
        notepadScreenSetBill(dataState, createDeleteResetNotepad())
        notepadScreenSetFormInitialized(loadingState, true)
        return
    }
    scope.launch {
        try {
            Uni.showLoading("加载中...")
            val res = withContext(Dispatchers.IO) { loadDetailResponse(userId, params) }
            // The loading overlay is hidden before the code check, so it closes on the error path
            // too.
            Uni.hideLoading()
            if (res.responseCode() != 200) {
                Uni.showFailToast(res["msg"].asString("加载失败"))
                return@launch
            }
            val raw = res["data"]
            // Data counts as present if it is a map or a non-blank string. Anything else,
            // including null, opens a fresh note.
            if (raw.asMap() != null || raw.asString().trim().isNotBlank()) {
                notepadScreenSetPageType(statusState, "查看")
                notepadScreenSetBill(dataState, raw.toNotepadData().ensurePerson())
            } else {
                notepadScreenSetPageType(statusState, "新建")
                notepadScreenSetBill(dataState, createDeleteResetNotepad())
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[Notepad] load detail failed", e.message.orEmpty())
            Uni.showModal(content = "网络异常，请稍后再试", showCancel = false, confirmText = "确定") { back() }
        } finally {
            // This runs on success, on a non-200 code and on an exception, so the form never stays
            // uninitialized.
            notepadScreenSetFormInitialized(loadingState, true)
        }
    }
}

private fun notepadScreenChooseImages(
    uiStates: List<CoordinatedImageUpload>,
    params: NotepadPageParams,
    overviewAuthState: MutableState<Boolean>,
    dataState: MutableState<NotepadData>,
    callbackId: String,
) {
    Uni.hideKeyboard()
    // The checks short-circuit, so the modify-permission modal appears only once the overview
    // check has passed. At most one modal is shown.
    if (!notepadScreenCheckOverviewAuth(params, overviewAuthState) || !notepadScreenCheckModifyInfoAuth(params)) return
    // At most 5 photos, counting both saved ones and uploads still in progress
    val remain = 5 - notepadScreenBill(dataState).imgList.size - uiStates.size
    // Saved photos plus in-flight uploads can exceed 5, so the check is <= 0. Confirming clears
    // only the saved imgList; uploads already queued keep running.
    if (remain <= 0) {
        Uni.showModal(content = "已经5张照片了，是否清空现有照片？", showCancel = true, cancelText = "取消", confirmText = "清空") { result ->
            if (result.confirm) notepadScreenReplaceImages(dataState, emptyList())
        }
        return
    }
    // The picker result is capped at remain again in case it returns more than requested. For
    // example, 2 saved and 1 uploading give remain 2, so at most 2 uris are enqueued.
    Uni.chooseImage(count = remain) { uris ->
        if (uris.isNotEmpty()) ReliableImageUploadCoordinator.enqueue(callbackId, uris.take(remain))
    }
}

private fun notepadScreenRetryImage(callbackId: String, uploadId: String) {
    ReliableImageUploadCoordinator.retry(callbackId, uploadId)
}

private fun notepadScreenDeleteImage(
    params: NotepadPageParams,
    overviewAuthState: MutableState<Boolean>,
    dataState: MutableState<NotepadData>,
    index: Int,
) {
    Uni.hideKeyboard()
    if (!notepadScreenCheckOverviewAuth(params, overviewAuthState) || !notepadScreenCheckModifyInfoAuth(params)) return
    // An index outside the image list is ignored without any prompt.
    if (index < 0 || index >= notepadScreenBill(dataState).imgList.size) return
    Uni.showModal(content = "是否确定删除该照片？", showCancel = true, cancelText = "取消", confirmText = "删除") { result ->
        if (result.confirm) {
            // The list is copied before removal, so the state receives a new list instead of a
            // mutated one.
            val next = notepadScreenBill(dataState).imgList.toMutableList().apply { removeAt(index) }
            notepadScreenReplaceImages(dataState, next)
        }
    }
}

private fun notepadScreenPreviewImage(navigate: (String, Map<String, Any>) -> Unit, dataState: MutableState<NotepadData>, index: Int) {
    Uni.hideKeyboard()
    if (index < 0 || index >= notepadScreenBill(dataState).imgList.size) return
    // The preview is read-only: deletion is disabled and no callback is passed.
    navigate(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to notepadScreenBill(dataState).imgList,
            "index" to index,
            "callbackId" to "",
            "delAuth" to false,
            "showDelete" to false,
        ),
    )
}
