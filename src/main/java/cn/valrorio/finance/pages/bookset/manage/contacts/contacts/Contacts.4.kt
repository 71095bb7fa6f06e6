package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun handleApply(
    scope: CoroutineScope,
    item: ApplyItem,
    pass: Boolean,
    handlingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    membersState: MutableState<List<MemberItem>>,
    booksetState: MutableState<ContactsBooksetInfo>,
    bsIdState: MutableState<Long>,
    lastAliasSyncTimeState: MutableState<Long>,
    loadingState: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // Taps are ignored while another application is being handled, when the item id is not
    // positive, or when the bookset has not loaded a positive id.
    if (handling(handlingState) || item.id <= 0 || booksetInfo(booksetState).bsId <= 0) return
    scope.launch {
        // Only approving an application requires VIP; refusing does not.
        if (pass && !bookService.verifyVIP(userService.user.userId)) return@launch
        // The flag is set only after the VIP check passes, so a rejected approval never leaves the
        // handling state stuck.
        setHandling(handlingState, true)
        Uni.showLoading("请稍后")
        try {
            val result = runCatching {
                httpManager.post(
                    "finance/member/apply/handle",
                    mapOf(
                        "uid" to userService.user.userId,
                        "bsId" to booksetInfo(booksetState).bsId,
                        "memberId" to item.id,
                        "pass" to pass,
                    )
                )
            }
            var shouldRefreshMembers = false
            result.onSuccess { response ->
                if (responseCode(response) == 200) {
                    setApplyItems(applyListState, applyItems(applyListState).filterNot { it.id == item.id })
                    shouldRefreshMembers = pass
                    Uni.showToast(if (pass) "已同意" else "已拒绝")
                } else if (pass) {
                    showVipLimitDialog(onNavigate)
                } else {
                    Uni.showToast(responseMsg(response, "操作失败"))
                }
            }.onFailure { e ->
                logger.error(if (pass) "[BooksetContacts] agree apply error" else "[BooksetContacts] refuse apply error", e.message ?: "")
                Uni.showToast("网络异常，请稍后再试")
            }
            // Members are reloaded only after a successful approval, because refusing leaves the
            // member list unchanged. The reload runs before the loading overlay is hidden and
            // before the handling flag clears, so no other application can be handled until it
            // finishes.
            if (shouldRefreshMembers) {
                initMembers(booksetState, loadingState, membersState, bsIdState, lastAliasSyncTimeState, logger, applyListState, silent = false)
            }
            Uni.hideLoading()
        } finally {
            // The flag is cleared in finally so a failure in the request or the reload cannot
            // block later taps.
            setHandling(handlingState, false)
        }
    }
}

private fun onInvite(
    scope: CoroutineScope,
    booksetState: MutableState<ContactsBooksetInfo>,
    bsIdState: MutableState<Long>,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // Falls back from the loaded bookset to the stored id, then to the current bookset.
    val resolvedBsId = booksetInfo(booksetState).bsId.takeIf { it > 0 }
        ?: storedBsId(bsIdState).takeIf { it > 0 }
        ?: booksetManagerService.currentBsId
    // This is reached only when the loaded, stored and current ids are all non-positive.
    if (resolvedBsId <= 0) {
        Uni.showToast("账套信息异常")
        return
    }

    scope.launch {
        if (!bookService.verifyVIP(userService.user.userId)) return@launch
        onNavigate(
            "pages/bookset/manage/contacts/add_member/add_member",
            mapOf("bsId" to resolvedBsId)
        )
    }
}

private fun onCall(phone: String) {
    if (phone.isBlank()) {
        Uni.showToast("暂无联系电话")
        return
    }
    Uni.makePhoneCall(phone)
}

fun DisposableEffectScope.registerEvents(
    scope: CoroutineScope,
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    bsIdState: MutableState<Long>,
    lastAliasSyncTimeState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>
): DisposableEffectResult {
    val membersEvent = EventUtil.on("bmembers.init") { payload ->
        onMembersInit(
            scope,
            booksetState,
            loadingState,
            membersState,
            bsIdState,
            lastAliasSyncTimeState,
            logger,
            applyListState,
            payload
        )
    }
    val contactsEvent = EventUtil.on("bcontacts.init") { payload ->
        onContactsInit(
            scope,
            bsIdState,
            lastAliasSyncTimeState,
            membersState,
            booksetState,
            loadingState,
            logger,
            applyListState,
            payload
        )
    }

    // Both listeners are removed on dispose so that init events cannot update state after the
    // screen leaves composition.
    return onDispose {
        EventUtil.off(membersEvent)
        EventUtil.off(contactsEvent)
    }
}

fun onMembersInit(
    scope: CoroutineScope,
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    bsIdState: MutableState<Long>,
    lastAliasSyncTimeState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    payload: Any?
) {
    scope.launch {
        // The payload is ignored, and every event triggers a full, non-silent reload.
        initMembers(booksetState, loadingState, membersState, bsIdState, lastAliasSyncTimeState, logger, applyListState, silent = false)
    }
}
