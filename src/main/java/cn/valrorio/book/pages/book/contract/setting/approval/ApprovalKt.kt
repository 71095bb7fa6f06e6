/*
 * Backs a Compose page that edits a book's contract approval setting: an enabled flag, three
 * approver slots, and a save that posts them to the server. Picking an approver opens a selector
 * page with a per-slot event key. The pick comes back through an EventUtil subscription or a
 * sticky event, fills that slot and switches the setting on. Subscriptions are recorded in a map
 * keyed by event key, so each slot has at most one, and all are removed when the page leaves
 * composition.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Unsubscribes every recorded listener before emptying the map, so no EventUtil handler outlives
 * the page.
 */
internal fun clearAllCallbacks(callbacks: MutableMap<String, ApprovalCallbackRecord>) {
    callbacks.forEach { (_, callback) -> EventUtil.off(callback.key, callback.subscriptionId) }
    callbacks.clear()
}

/**
 * Removes one slot's record and unsubscribes it; a key with no record is a no-op.
 */
private fun clearCallback(callbacks: MutableMap<String, ApprovalCallbackRecord>, key: String) {
    callbacks.remove(key)?.let { callback ->
        EventUtil.off(callback.key, callback.subscriptionId)
    }
}

@Composable
fun CashbookContractSettingApprovalApprovalPage(
    bookId: Long,
    pageKey: String,
    navigate: (String, Map<String, Any?>) -> Unit,
    onBack: () -> Unit
) {
    // State is remembered once, so later changes to the bookId parameter do not reset it.
    var bookState by remember { mutableStateOf(ApprovalBookContext(bookId = bookId)) }
    var enabledState by remember { mutableStateOf(false) }
    var approver1State by remember { mutableStateOf(ApprovalPerson()) }
    var approver2State by remember { mutableStateOf(ApprovalPerson()) }
    var approver3State by remember { mutableStateOf(ApprovalPerson()) }
    var typeState by remember { mutableStateOf("") }
    var versionState by remember { mutableStateOf("") }
    // Callbacks and the delayed back call read these holders, so they always run the latest
    // lambdas rather than those captured at first composition.
    val navigateState = rememberUpdatedState(navigate)
    val backState = rememberUpdatedState(onBack)
    val callbacks = remember { mutableMapOf<String, ApprovalCallbackRecord>() }
    // Keyed on Unit, so the cleanup runs only when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose { clearAllCallbacks(callbacks) }
    }

    // Returns true only when the server answers with code 200. A manual save shows a labelled
    // loader and leaves the page after the success toast; any other save only toasts the new on or
    // off state.
    suspend fun saveApproval(
        manual: Boolean,
        enabled: Boolean,
        approver1: ApprovalPerson,
        approver2: ApprovalPerson,
        approver3: ApprovalPerson
    ): Boolean {
        // Stops before any request when the user or book id is missing.
        if (userService.user.userId <= 0L || bookState.bookId <= 0L) {
            Uni.showFailToast("参数异常，请重试")
            return false
        }
        // Only an enabled setting needs all three approvers; disabling skips this check and sends
        // 0 for every person.
        if (enabled && (approver1.userId <= 0L || approver2.userId <= 0L || approver3.userId <= 0L)) {
            Uni.showFailToast("请先设置审批人")
            return false
        }
        if (manual) {
            Uni.showLoading("正在保存")
        } else {
            Uni.showLoading()
        }
        val response = runCatching {
            withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "contract/set/contractApprovalSetting",
                    mapOf(
                        "userId" to userService.user.userId,
                        "bookId" to bookState.bookId,
                        "type" to typeState,
                        "version" to versionState,
                        "status" to if (enabled) "开启" else "关闭",
                        "person1" to if (enabled) approver1.userId else 0L,
                        "person2" to if (enabled) approver2.userId else 0L,
                        "person3" to if (enabled) approver3.userId else 0L
                    )
                )
            }
        }.getOrElse {
            Uni.hideLoading()
            // Rethrows cancellation so that a cancelled coroutine is not reported as a failed
            // save.
            if (it is CancellationException) throw it
            null
        }
        Uni.hideLoading()
        if (response == null) {
            Uni.showFailToast("保存失败，请稍后再试")
            return false
        }
        // A non-200 code shows the server's message, falling back to the generic failure text.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMessage("保存失败，请稍后再试"))
            return false
        }
        if (!manual) {
            Uni.showSuccessToast(if (enabled) "已开启" else "已关闭")
        } else {
            Uni.showSuccessToast("保存成功")
            // Waits 1.5 seconds so the success toast is visible before the page closes.
            delay(1500)
            backState.value()
        }
        return true
    }

    fun applyPickedPerson(index: Int, value: Any?) {
        // An empty or unconvertible pick is ignored, leaving the slot and the enabled flag
        // unchanged.
        val map = value.asApprovalMap().orEmpty()
        if (map.isEmpty()) return
        val person = map.toApprovalPerson()
        enabledState = true
        // Any index other than 1 or 2 writes slot 3.
        when (index) {
            1 -> approver1State = person
            2 -> approver2State = person
            else -> approver3State = person
        }
    }

    // Event key under which the selector page reports the picked approver for the given slot.
    fun personEventKey(index: Int): String {
        return "approval.person.$index.$pageKey"
    }

    // Applies picks for slots 1 to 3 that were posted as sticky events while this page was not listening.
    fun consumePickedPersons() {
        for (index in 1 until 4) {
            val value = EventUtil.consumeSticky(personEventKey(index))
            if (value != null) {
                applyPickedPerson(index, value)
            }
        }
    }

    fun openPicker(index: Int) {
        val current = when (index) {
            1 -> approver1State
            2 -> approver2State
            else -> approver3State
        }
        val key = personEventKey(index)
        // Drops any earlier listener for this slot, so opening the picker repeatedly does not
        // stack handlers.
        clearCallback(callbacks, key)
        // Declared before the call so the handler can unsubscribe itself with the id that on
        // returns.
        var subscriptionId = ""
        // The handler fires once: after applying the pick it unsubscribes and drops its own
        // record.
        subscriptionId = EventUtil.on(key) { value ->
            applyPickedPerson(index, value)
            EventUtil.off(key, subscriptionId)
            callbacks.remove(key)
        }
        callbacks[key] = ApprovalCallbackRecord(key, subscriptionId)
        // Sends the event key and the slot's current approver id and name to the selector page.
        navigateState.value(
            "pages/book/common/selector/selector",
            mapOf(
                "title" to "选择电子合同审批人$index",
                "event" to key,
                "item" to mapOf("userId" to current.userId, "name" to current.name),
                "isCustom" to false,
                "noStaff" to true,
                "realname" to true,
                "bookId" to bookState.bookId
            )
        )
    }

}
