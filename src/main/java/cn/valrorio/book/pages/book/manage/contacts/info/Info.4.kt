package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Ignores payloads that target a different member than the one shown.
private fun applyRolePayload(
    state: MutableState<ContactInfoData>,
    payload: Any?
) {
    val role = payload.asMap() ?: return
    val payloadUserId = role["userId"].asLong()
    val currentUserId = state.value.userId
    // A payload is dropped only when both ids are positive and differ. If either id is zero or
    // missing, the payload still applies.
    if (currentUserId > 0L && payloadUserId > 0L && payloadUserId != currentUserId) return
    val roleType = role["role"].asString()
    val roleName = role["roleName"].asString()
    // A payload with neither role nor roleName leaves the state unchanged.
    if (roleType.isNullOrBlank() && roleName.isNullOrBlank()) return
    state.value = state.value.withRole(role)
}

private fun applyDateRangePayload(
    state: MutableState<ContactInfoData>,
    payload: Any?
) {
    val range = payload.asMap() ?: return
    val userId = range["userId"].asLong()
    // This is stricter than the role payload: the id must be positive and equal the shown member's
    // id, so a payload without an id is ignored.
    if (userId <= 0L || userId != state.value.userId) return
    state.value = state.value.withDateRange(range)
}

private fun contactOwner(
    bookState: MutableState<ContactBookInfo>,
    content: String
) {
    Uni.showModal(
        content = content,
        showConfirm = true,
        cancelText = "取消",
        confirmText = "联系创建人",
        complete = { result: UniShowModalResult ->
            if (!result.confirm) return@showModal

            val phone = bookState.value.ownerPhone.trim()
            if (phone.isBlank()) {
                Uni.showFailToast("未获取到账本创建人电话")
                return@showModal
            }

            try {
                // A failed dial shows a toast instead of throwing out of the modal callback.
                Uni.makePhoneCall(phone)
            } catch (_: Throwable) {
                Uni.showFailToast("拨打失败")
            }
        }
    )
}

private fun onCall(state: MutableState<ContactInfoData>) {
    val phone = state.value.phone.trim()
    if (phone.isBlank()) {
        Uni.showFailToast("暂无手机号")
        return
    }

    try {
        Uni.makePhoneCall(phone)
    } catch (_: Throwable) {
        Uni.showFailToast("拨打失败")
    }
}

private fun onUinfo(isAdmin: Boolean, toPage: (String, Map<String, Any?>?) -> Unit) {
    // Non-admins get no navigation here.
    if (isAdmin) toPage("pages/user/uinfo/uinfo/uinfo", mapOf("onlyInfo" to true))
}

private fun fireAliasRefresh(
    bookState: MutableState<ContactBookInfo>,
    contactState: MutableState<ContactInfoData>,
    alias: String
) {
    val contact = contactState.value
    val now = System.currentTimeMillis()
    // The id and the alias each go under two keys. The timestamp is taken when the event fires.
    EventUtil.fireSticky(
        "contacts.init",
        mapOf(
            "refresh" to true,
            "bookId" to bookState.value.bookId,
            "targetId" to contact.userId,
            "userId" to contact.userId,
            "alias" to alias,
            "userAlias" to alias,
            "updatedAt" to now
        )
    )
}

private fun saveAlias(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    selectedUserIdState: MutableLongState,
    bookState: MutableState<ContactBookInfo>,
    contactState: MutableState<ContactInfoData>,
    logger: Logger,
    nicknameState: MutableState<String>,
    alias: String
) {
    // A save already in flight makes this a no-op. The finally block below always clears the flag,
    // on success, on error response and on exception.
    if (submittingState.value) return

    // Falls back to the logged-in user when no user id has been selected yet.
    val userId = selectedUserIdState.value.takeIf { it > 0L } ?: getUserService().user.userId
    // The acting id, the book id and the contact id must all be positive before anything is shown
    // or sent.
    if (userId <= 0L || bookState.value.bookId <= 0L || contactState.value.userId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    submittingState.value = true
    Uni.showLoading("请稍后")
    scope.launch {
        try {
            val trimmedAlias = alias.trim()
            // Only the request runs on IO. The state writes and toasts after it run on the scope's
            // own dispatcher.
            val responseMap = withContext(Dispatchers.IO) {
                saveAliasResponse(userId, trimmedAlias, bookState, contactState)
            }
            // Loading is hidden on every path before any toast, including the exception path
            // below.
            Uni.hideLoading()

            if (responseMap.responseCode() == 200) {
                contactState.value = contactState.value.withAlias(
                    alias = trimmedAlias,
                    currentNickname = nicknameState.value
                )
                // This fires after the state update, so listeners and this page see the same
                // trimmed alias.
                fireAliasRefresh(bookState, contactState, trimmedAlias)
                Uni.showSuccessToast("修改成功")
            } else {
                Uni.showFailToast(responseMap.responseMessage("修改失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[BookManageContactsInfoPage] modify alias error", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            submittingState.value = false
        }
    }
}

private fun onAlias(
    nicknameState: MutableState<String>,
    contactState: MutableState<ContactInfoData>,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    selectedUserIdState: MutableLongState,
    bookState: MutableState<ContactBookInfo>,
    logger: Logger,
    nicknameState2: MutableState<String>
) {
    // Members whose nickname is the unregistered marker cannot get an alias.
    if (nicknameState.value == "未注册") {
        Uni.showFailToast("此成员暂未注册登录")
        return
    }

    Uni.showModal(
        title = "修改备注名",
        content = contactState.value.userAlias,
        showConfirm = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholder = "请输入",
        inputType = 9,
        complete = { result: UniShowModalResult ->
            if (!result.confirm) return@showModal

            val alias = result.content.trim()
            if (alias.isBlank()) {
                Uni.showToast("请输入修改备注名")
                return@showModal
            }

            saveAlias(
                scope = scope,
                submittingState = submittingState,
                selectedUserIdState = selectedUserIdState,
                bookState = bookState,
                contactState = contactState,
                logger = logger,
                nicknameState = nicknameState2,
                alias = alias
            )
        }
    )
}

private fun toRolePage(
    toPage: (String, Map<String, Any?>?) -> Unit,
    contactState: MutableState<ContactInfoData>,
    bookState: MutableState<ContactBookInfo>
) {
    toPage(
        "pages/book/manage/contacts/role/role",
        mapOf(
            "info" to contactState.value.toRoleRouteMap(),
            "type" to "设置",
            "isOverview" to (bookState.value.bookType == "总览账本")
        )
    )
}

private fun onRole(
    isAdmin: Boolean,
    isExpired: Boolean,
    selectedUserIdState: MutableLongState,
    nicknameState: MutableState<String>,
    bookState: MutableState<ContactBookInfo>,
    toPage: (String, Map<String, Any?>?) -> Unit,
    contactState: MutableState<ContactInfoData>
) {
    val userId = selectedUserIdState.value.takeIf { it > 0L } ?: getUserService().user.userId
    // The fallback id is written back, so later reads of this state see the logged-in user rather
    // than zero.
    selectedUserIdState.value = userId

    if (nicknameState.value == "未注册") {
        Uni.showFailToast("此成员暂未注册登录")
        return
    }

    // In an administrator-role book, only a caller without isAdmin is sent to the role page. An
    // admin caller gets no action and no message.
    if (bookState.value.bookRole == "管理员") {
        if (!isAdmin) toRolePage(toPage, contactState, bookState)
        return
    }

    if (!isExpired) {
        toRolePage(toPage, contactState, bookState)
        return
    }

    // The acting id is the selected one or the logged-in one. If it matches the shown contact, the
    // self-edit message is used.
    if (contactState.value.userId == userId) {
        contactOwner(bookState, "您不能修改自己身份，如有需要请联系账本创建人修改")
        return
    }

    contactOwner(bookState, "您不能修改管理员身份，如有需要请联系账本创建人修改")
}

private fun onDateRange(
    isAdmin: Boolean,
    toPage: (String, Map<String, Any?>?) -> Unit,
    isExpired: Boolean,
    nicknameState: MutableState<String>,
    bookState: MutableState<ContactBookInfo>,
    contactState: MutableState<ContactInfoData>
) {
    if (nicknameState.value == "未注册") {
        Uni.showFailToast("此成员暂未注册登录")
        return
    }

    val param = mapOf(
        "bookId" to bookState.value.bookId,
        "userId" to contactState.value.userId,
        "info" to contactState.value.toRouteMap(),
        "type" to "设置"
    )

    // This follows the same admin and expiry branching as onRole, but it has no self check and
    // only one owner message.
    if (bookState.value.bookRole == "管理员") {
        if (!isAdmin) toPage("pages/book/manage/contacts/date_range/date_range", param)
        return
    }

    if (!isExpired) {
        toPage("pages/book/manage/contacts/date_range/date_range", param)
        return
    }

    contactOwner(bookState, "您不能设置管理员查看账本范围，如有需要请联系账本创建人设置")
}
