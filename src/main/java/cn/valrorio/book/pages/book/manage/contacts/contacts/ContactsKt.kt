package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Contact page actions: opening a contact's record, handling the contact click,
// and the agree and refuse actions on contact applications.
private fun onRecord(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bookId: MutableLongState,
    bookState: MutableState<ContactBookState>,
    item: ContactItemState
) {
    scope.launch {
        Uni.showLoading("加载中")
        try {
            val response = withContext(Dispatchers.IO) {
                try {
                    // A contact with a userId is looked up by userId. Without one, the record is
                    // looked up by phone, unless the contact is registered but unverified.
                    if (item.userId > 0L) {
                        get(
                            path = LanciaConstant.PRD_URL + "/book/doc/get?userId=" + item.userId + "&bookId=" + bookIdOf(bookId),
                            contentType = "application/json",
                            accept = "application/json",
                            timeout = 15000,
                            token = Cache.get(LanciaConstant.SET_TOKEN),
                            json = null
                        )
                    } else if (!item.isRegisteredUnverified) {
                        get(
                            path = LanciaConstant.READ_URL + "/book/doc/get?phone=" + item.phone + "&bookId=" + bookIdOf(bookId),
                            contentType = "application/json",
                            accept = "application/json",
                            timeout = 15000,
                            token = Cache.get(LanciaConstant.SET_TOKEN),
                            json = null
                        )
                    } else {
                        // Registered but unverified contacts have no record to fetch. The made-up
                        // code 500 sends them to goCreateDoc.
                        mapOf("code" to 500)
                    }
                } catch (_: Exception) {
                    // A failed request also becomes code 500, so it leads to record creation
                    // rather than the network-error toast.
                    mapOf("code" to 500)
                }
            }
            // The loader is hidden before either navigation path runs.
            Uni.hideLoading()
            // A record is opened only when the code is 200 and data is a map. Anything else falls
            // through to goCreateDoc.
            if (response.responseCode() == 200 && response["data"].asMap() != null) {
                val data = response["data"].asMap()!!
                val basicMap = item.toRecordInfoMap()
                // If serialisation throws, the text is "" and the infoText or docText key is left
                // out below.
                val basicText = runCatching { JSONObject(basicMap).toString() }.getOrDefault("")
                val docText = runCatching { JSONObject(data).toString() }.getOrDefault("")
                // Only contacts with a userId can be edited, and only by an admin or a book with
                // the modifyDoc permission.
                val modifyDoc = item.userId > 0L &&
                    (
                        bookOf(bookState).bookRole == "管理员" ||
                            bookOf(bookState).modifyDoc
                        )
                val nextQuery = mutableMapOf<String, Any?>()
                nextQuery["info"] = basicMap
                nextQuery["targetId"] = item.userId
                nextQuery["targetPhone"] = item.phone
                // name is passed as the default for realname.
                nextQuery["doc"] = mapOf(
                    "id" to data["id"].asLong(),
                    "realname" to data["realname"].asString(data["name"].asString())
                )
                nextQuery["bookId"] = bookIdOf(bookId)
                nextQuery["modifyDoc"] = modifyDoc
                if (basicText.isNotBlank()) nextQuery["infoText"] = basicText
                if (docText.isNotBlank()) nextQuery["docText"] = docText
                onNavigate("pages/book/manage/contacts/record/record/record", nextQuery.toMap())
                // Returns so that goCreateDoc is not also reached after opening the record.
                return@launch
            }
            goCreateDoc(onNavigate, bookState, bookId, item)
        } catch (e: Exception) {
            logger.error("[BookManageContactsContactsPage] get record error", e.message ?: "")
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

fun onContactClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bookState: MutableState<ContactBookState>,
    scope: CoroutineScope,
    logger: Logger,
    bookId: MutableLongState,
    item: ContactItemState,
    type: String
) {
    // A non-root book opens the record instead of the info page. It needs a contact with a userId
    // and either the admin role or the getDoc permission.
    if (!bookOf(bookState).isRoot) {
        if (item.userId > 0L && (bookOf(bookState).bookRole == "管理员" || bookOf(bookState).getDoc)) {
            onRecord(scope, onNavigate, logger, bookId, bookState, item)
        } else {
            showAlert("您暂无权限查看人事档案！如有需要请联系账本管理员给您开通权限")
        }
        return
    }
    // A manager clicking the book creator gets no response and no message.
    if (bookOf(bookState).managerRole && item.roleName == "账本创建人") return
    onNavigate(
        "pages/book/manage/contacts/info/info",
        mapOf(
            "info" to item.toRouteMap(),
            "type" to type,
            "book" to bookOf(bookState).toRouteMap()
        )
    )
}

private fun onAgreeApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bookState: MutableState<ContactBookState>,
    item: ContactApplyItemState
) {
    // Ignored while another request is being handled, or when the application has no positive id.
    if (handlingOf(handlingState) || item.id <= 0L) return
    scope.launch {
        val verified = withContext(Dispatchers.IO) {
            try {
                responseOk(
                    get(
                        path = LanciaConstant.PRD_URL + "/book/alterVerify/verifyAgree",
                        contentType = "application/json",
                        accept = "application/json",
                        timeout = 15000,
                        token = Cache.get(LanciaConstant.SET_TOKEN),
                        json = null
                    )
                )
            } catch (_: Exception) {
                // An exception counts as not verified.
                false
            }
        }
        // If verification fails, the user gets no message and no navigation.
        if (!verified) {
            return@launch
        }
        onNavigate(
            "pages/book/manage/contacts/select_role/select_role",
            mapOf(
                "book" to mapOf(
                    "bookId" to bookOf(bookState).bookId,
                    "bookRole" to bookOf(bookState).bookRole,
                    "managerRole" to bookOf(bookState).managerRole
                ),
                "info" to item.toRouteMap()
            )
        )
    }
}

private fun doRefuseApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ContactApplyItemState>>,
    item: ContactApplyItemState
) {
    // Same guard as agree, so one application is never refused twice at once.
    if (handlingOf(handlingState) || item.id <= 0L) return
    scope.launch {
        // Set before the request. The finally block clears it on success, failure or cancellation.
        setHandling(handlingState, true)
        Uni.showLoading("请稍后")
        try {
            val success = withContext(Dispatchers.IO) {
                try {
                    responseOk(
                        get(
                            path = LanciaConstant.PRD_URL + "/book/alterVerify/verifyRefuse?id=" + item.id,
                            contentType = "application/json",
                            accept = "application/json",
                            timeout = 15000,
                            token = Cache.get(LanciaConstant.SET_TOKEN),
                            json = null
                        )
                    )
                } catch (_: Exception) {
                    false
                }
            }
            if (success) {
                // The refused application is removed from the list by id. Other entries keep their
                // order.
                setApplyList(applyListState, applyListOf(applyListState).filterNot { it.id == item.id })
                Uni.showToast("已拒绝")
            } else {
                Uni.showFailToast("操作失败")
            }
        } catch (e: Exception) {
            logger.error("[BookManageContactsContactsPage] refuse apply error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
            Uni.hideLoading()
        } finally {
            setHandling(handlingState, false)
        }
    }
}

private fun onRefuseApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ContactApplyItemState>>,
    item: ContactApplyItemState
) {
    Uni.showModal(
        content = "确定拒绝吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            // The refusal is sent only when the user confirms.
            doRefuseApply(scope, handlingState, logger, applyListState, item)
        }
    }
}
