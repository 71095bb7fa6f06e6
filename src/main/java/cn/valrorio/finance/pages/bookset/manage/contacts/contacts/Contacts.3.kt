package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

/**
 * 加载账套成员列表，并重新加载申请列表。
 */
private suspend fun initMembers(
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    refreshKeyState: MutableState<Long>,
    aliasSyncState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    isShowLoading: Boolean,
) {
    val bookset = booksetState.value
    val uid = userService.user.userId
    // This returns before the loading flag or spinner is set, so nothing needs resetting.
    if (bookset.bsId <= 0 || uid <= 0) {
        return
    }
    loadingState.value = isShowLoading
    if (isShowLoading) {
        Uni.showLoading("加载中")
    }
    try {
        runCatching {
            httpManager.post(
                "finance/member/get",
                mapOf(
                    "uid" to uid,
                    "bsId" to bookset.bsId,
                ),
            )
        }.onSuccess { response ->
            if (response.responseCode() == 200) {
                // On a non-200 code, membersState keeps its previous list and no toast is shown.
                val payloadList = pickMembers(response["data"])
                    .map { row -> row.toMemberItem() }
                membersState.value = payloadList
                // This runs after membersState is set, because it is passed the new member list.
                consumeAliasSyncState(refreshKeyState, aliasSyncState, membersState, true)
            }
        }.onFailure { error ->
            logger.error("[BooksetContacts] init members error", error.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        }
        // The apply list is cleared and reloaded whether the member request succeeded, failed or
        // returned a non-200 code.
        applyListState.value = emptyList()
        loadApplyList(booksetState, applyListState, logger, true)
        if (isShowLoading) {
            Uni.hideLoading()
        }
    } finally {
        loadingState.value = false
    }
}

/**
 * 刷新账套信息和成员列表。
 */
private suspend fun refreshPage(
    refreshKeyState: MutableState<Long>,
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    aliasSyncState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    isShowLoading: Boolean,
) {
    // The bookset is loaded first because initMembers reads bsId from booksetState and returns
    // early when it is not positive.
    loadBookset(refreshKeyState, booksetState)
    initMembers(
        booksetState,
        loadingState,
        membersState,
        refreshKeyState,
        aliasSyncState,
        logger,
        applyListState,
        isShowLoading,
    )
}

/**
 * 打开成员详情页；非账套创建者不能查看创建者的详情。
 */
private fun onMemberClick(
    enabled: Boolean,
    navigateTo: (String, Map<String, Any?>) -> Unit,
    booksetState: MutableState<ContactsBooksetInfo>,
    member: MemberItem,
) {
    // && binds tighter than ||, so this returns when clicks are disabled, or when the member is
    // the bookset creator and the current user is not.
    if (!enabled || member.uid == booksetState.value.uid &&
        userService.user.userId != booksetState.value.uid
    ) {
        return
    }
    navigateTo(
        "pages/bookset/manage/contacts/info/info",
        mapOf(
            "info" to member.toRoutePayload(),
            "bookset" to booksetState.value.toRoutePayload(),
        ),
    )
}

/**
 * 显示账套人数超限的 VIP 升级弹窗。
 */
private fun showVipLimitDialog(navigateTo: (String, Map<String, Any?>) -> Unit) {
    Uni.showModal(
        title = "提示",
        content = "您管理的账套总人数已超限，请升级VIP系统之后再添加成员。",
        showCancel = true,
        confirmText = "去升级",
        cancelText = "取消",
        success = { result ->
            if (result.confirm) {
                navigateTo(
                    "pages/payment/vip/vip",
                    mapOf("up" to 1),
                )
            } else {
                // Cancelling the dialog also navigates, to the books page with onlylook set.
                navigateTo(
                    "pages/book/manage/books/books",
                    mapOf("onlylook" to true),
                )
            }
        },
    )
}
