package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun onRecord(
    scope: CoroutineScope,
    bookState: MutableState<ContactBookInfo>,
    infoState: MutableState<ContactInfoData>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    modifyDoc: Boolean,
    logger: Logger,
    docState: MutableState<ContactDocInfo>
) {
    // A non-positive id in state falls back to the service's current book id.
    val targetBookId = bookState.value.bookId.takeIf { it > 0L } ?: getBookService().bookId
    val userId = infoState.value.userId
    if (targetBookId <= 0L) {
        Uni.showFailToast("\u8d26\u672c\u4fe1\u606f\u5f02\u5e38\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5")
        return
    }
    if (userId <= 0L) {
        Uni.showFailToast("\u6210\u5458\u4fe1\u606f\u5f02\u5e38\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5")
        return
    }
    // 查档前先清除上一次 record 页缓存
    clearRecordDocCache()
    scope.launch {
        Uni.showLoading("\u52a0\u8f7d\u4e2d")
        try {
            val response = withContext(Dispatchers.IO) {
                // When openId is "local", the "-local" cloud object is called.
                UniCloud.callFunction(
                    principal = getUserService().openId,
                    cloudObjectName = if (getUserService().openId == "local") "record-local" else "record",
                    provider = "alipay",
                    space = getAppConfig().cloudSpace,
                    method = "find",
                    params = mapOf(
                        "book_id" to targetBookId,
                        "user_id" to userId,
                        "is_structured" to true
                    )
                )
            }
            // Loading is hidden before branching, so both navigation paths start with it closed.
            Uni.hideLoading()
            val data = response.mapValue("data")
            val code = response.responseCode()
            // Only a 200 response with non-null data carrying a record payload counts as found.
            // Any other code, or empty data, takes the same path as a missing record.
            if (code == 200 && data != null && data.hasRecordDocPayload()) {
                // 查到人事档案：缓存数据，再进入档案页面
                val docInfo = data.toDocInfo()
                docState.value = docInfo
                val infoMap = infoState.value.toRecordInfoMap()
                val docMap = docInfo.toRouteMap()
                val briefDocText = docInfo.toBriefRouteMap().toJsonText()
                val infoTextRaw = infoMap.toJsonText()
                val docTextRaw = docMap.toJsonText()
                // 缓存 records 原始数据
                cacheRecordDoc(userId, targetBookId, data)
                onNavigate(
                    "pages/book/manage/contacts/record/record/record",
                    mutableMapOf<String, Any?>().apply {
                        put("bookId", targetBookId)
                        put("targetId", userId)
                        put("targetPhone", infoState.value.phone)
                        // When JSON text comes back blank, the map itself is passed instead.
                        // infoText and docText below are added only when non-blank.
                        put("info", infoTextRaw.ifBlank { infoMap })
                        put("doc", briefDocText.ifBlank { docInfo.toBriefRouteMap() })
                        put("modifyDoc", modifyDoc)
                        if (infoTextRaw.isNotBlank()) {
                            put("infoText", infoTextRaw)
                        }
                        if (docTextRaw.isNotBlank()) {
                            put("docText", docTextRaw)
                        }
                    }
                )
            } else {
                // Without modifyDoc no create page is opened. The record cache was already cleared
                // before the call.
                if (!modifyDoc) {
                    contactOwner(bookState, "\u60a8\u6682\u65e0\u6743\u9650\u4fee\u6539\u4eba\u4e8b\u6863\u6848\uff0c\u5982\u6709\u9700\u8981\u8bf7\u8054\u7cfb\u8d26\u672c\u521b\u5efa\u4eba")
                    return@launch
                }
                // 未查到人事档案：清除缓存，进入创建档案页面
                clearRecordDocCache()
                val userInfo = infoState.value.toRecordInfoMap()
                val params = mapOf(
                    "bookId" to targetBookId,
                    "targetId" to userId,
                    "targetPhone" to infoState.value.phone,
                    "info" to userInfo,
                    "infoText" to userInfo.toJsonText()
                )
                // The same params are both cached and passed as route params.
                cacheRecordCreateParams(params)
                onNavigate(
                    "pages/book/manage/contacts/record/create/create",
                    params
                )
            }
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[BookManageContactsInfoPage] record error", error.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }
}

private fun confirmDelete(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    runtimeUserIdState: MutableLongState,
    infoState: MutableState<ContactInfoData>,
    bookState: MutableState<ContactBookInfo>,
    onBack: () -> Unit,
    logger: Logger
) {
    // Guards against a second submission while a delete is in flight.
    if (submittingState.value) return
    // A non-positive id in state falls back to the signed-in user's id.
    val runtimeUserId = runtimeUserIdState.longValue.takeIf { it > 0L } ?: getUserService().user.userId
    val targetUserId = infoState.value.userId
    val targetPhone = infoState.value.phone.trim()
    // A contact may be identified by phone alone, so the user id may be 0 when the trimmed phone
    // is non-blank. Both values are sent to the delete call either way.
    if (runtimeUserId <= 0L || bookState.value.bookId <= 0L || (targetUserId <= 0L && targetPhone.isBlank())) {
        Uni.showFailToast("\u53c2\u6570\u9519\u8bef")
        return
    }
    submittingState.value = true
    Uni.showLoading("\u6b63\u5728\u5220\u9664")
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                UniCloud.callFunction(
                    principal = runtimeUserId,
                    cloudObjectName = if (getUserService().openId == "local") "contact-local" else "contact",
                    provider = "alipay",
                    space = getAppConfig().cloudSpace,
                    method = "delete",
                    params = mapOf(
                        "book_id" to bookState.value.bookId,
                        "user_id" to targetUserId,
                        "phone" to targetPhone
                    )
                )
            }
            Uni.hideLoading()
            // Shows the server's message, with the given text as the default.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("\u5220\u9664\u5931\u8d25"))
                return@launch
            }
            // Carries the deleted id and phone so listeners can match either, because the id may
            // be 0.
            EventUtil.fireSticky(
                "contacts.init",
                mapOf(
                    "refresh" to true,
                    "bookId" to bookState.value.bookId,
                    "deletedUserId" to targetUserId,
                    "deletedPhone" to targetPhone
                )
            )
            Uni.showSuccessToast("\u5220\u9664\u6210\u529f")
            delay(1000)
            onBack()
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[BookManageContactsInfoPage] delete contact error", error.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        } finally {
            // The flag is reset only here, after the one-second delay and onBack, so repeat taps
            // stay blocked until the page is left or the call fails.
            submittingState.value = false
        }
    }
}

private fun onDeleteClick(
    isSelf: Boolean,
    targetIsAdmin: Boolean,
    bookState: MutableState<ContactBookInfo>,
    infoState: MutableState<ContactInfoData>,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    runtimeUserIdState: MutableLongState,
    onBack: () -> Unit,
    logger: Logger
) {
    // When the role matches this literal, deleting oneself is silently ignored. Other roles may
    // delete anyone except an admin, and are sent to the owner instead.
    if (bookState.value.bookRole == "\u7ba1\u7406\u5458") {
        if (isSelf) return
    } else if (targetIsAdmin) {
        contactOwner(bookState, "\u60a8\u4e0d\u80fd\u5220\u9664\u5176\u4ed6\u7ba1\u7406\u5458\uff0c\u5982\u6709\u9700\u8981\u8bf7\u8054\u7cfb\u8d26\u672c\u521b\u5efa\u4eba\u5220\u9664\u3002")
        return
    }
    Uni.showModal(
        content = "\u786e\u5b9a\u5220\u9664\u201c${infoState.value.displayName}\u201d\u5417\uff1f\n"
            + "\u6ce8\uff1a\u5220\u9664\u540e\u6b64\u6210\u5458\u5c06\u88ab\u7cfb\u7edf\u5f3a\u5236\u79fb\u51fa\u6b64\u8d26\u672c\u3002",
        cancelText = "\u53d6\u6d88",
        confirmText = "\u786e\u5b9a",
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                confirmDelete(scope, submittingState, runtimeUserIdState, infoState, bookState, onBack, logger)
            }
        }
    )
}

private fun toShop(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    infoState: MutableState<ContactInfoData>
) {
    // Contacts without a positive user id cannot open shops.
    if (infoState.value.userId <= 0L) {
        Uni.showFailToast("\u6b64\u6210\u5458\u6682\u672a\u6ce8\u518c\u767b\u5f55")
        return
    }
    onNavigate(
        "pages/book/manage/contacts/shops/shops",
        mapOf("info" to infoState.value.toRouteMap())
    )
}
