package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

private val logger = Logger("BookCarGetcar")

@Composable
fun BookCarGetcarGetcarPage(
    userId: Long,
    carId: Long,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val ownerPhoneMaxLength = 11
    val ownerWxMaxLength = 20
    var checkingPhone by remember(carId) { mutableStateOf(false) }
    var phoneEditing by remember(carId) { mutableStateOf(false) }

    val latestOnNavigate by rememberUpdatedState(onNavigate)

    // Asks the server whether a customer with this phone already exists in the book.
    suspend fun checkPhone() {
        val ownerPhone = carOwnerInfo.phone.trim()
        // Checks only a complete 11-digit number, one request at a time, and only with a logged-in
        // user and a saved book.
        if (ownerPhone.length != ownerPhoneMaxLength || checkingPhone || getUserService().runtimeUserId <= 0L || book.bookId <= 0L) {
            return
        }
        checkingPhone = true
        try {
            val response = getHttpManager().post(
                "customer/checkPhone/v2",
                mapOf(
                    "userId" to getUserService().runtimeUserId,
                    "bookId" to book.bookId,
                    "phone" to ownerPhone,
                ),
            )
            // A failed check clears the phone so an unverified number is not kept.
            if (response.getcarResponseCode() != 200) {
                carOwnerInfo = carOwnerInfo.copy(phone = "")
                Uni.showFailToast(response["msg"].asGetcarString("手机号校验失败"))
                return
            }

            val data = response["data"].asGetcarMap() ?: emptyMap()
            val customerId = data["count"].asGetcarLong()
            val isAdmin = data["createAuth"].asGetcarBoolean()
            // A non-positive count means no existing customer, so no dialog is shown.
            if (customerId <= 0L) {
                return
            }
            Uni.showModal(
                content = if (isAdmin) {
                    "该手机号客户已存在！"
                } else {
                    "该手机号客户已经存在！当前账本管理员禁止新建重复手机号的客户，如需新建重复客户请联系当前账本管理员打开权限。"
                },
                showCancel = true,
                confirmText = if (isAdmin) "继续填写" else "确定",
                cancelText = "去查看",
            ) { result ->
                when {
                    result.confirm -> {
                        // Non-admins may not keep a duplicate phone, so it is cleared before the
                        // duplicate is handled.
                        if (!isAdmin) {
                            carOwnerInfo = carOwnerInfo.copy(phone = "")
                        }
                        handleDuplicatePhone(data, customerId)
                    }

                    // An admin choosing "去查看" keeps the number; a non-admin loses it.
                    result.cancel && !isAdmin -> {
                        carOwnerInfo = carOwnerInfo.copy(phone = "")
                    }
                }
            }
        } catch (error: Exception) {
            logger.error("[Getcar] check phone failed", error.message ?: "")
        } finally {
            // Cleared in finally so a failed or thrown request never blocks later checks.
            checkingPhone = false
        }
    }

    fun onPhoneChanged(value: String) {
        // Keeps digits only, capped at 11, e.g. "138-0013-8000x" becomes "13800138000".
        val safeValue = value.filter { it.isDigit() }
        val nextValue = if (safeValue.length > ownerPhoneMaxLength) {
            safeValue.take(ownerPhoneMaxLength)
        } else {
            safeValue
        }
        carOwnerInfo = carOwnerInfo.copy(phone = nextValue)
        // Validation and the server check run only while phoneEditing is set and the number is
        // complete.
        if (phoneEditing && nextValue.length == ownerPhoneMaxLength) {
            if (!Regex("^1[3-9][0-9]{9}$").matches(nextValue)) {
                Uni.showFailToast("手机号格式错误")
                carOwnerInfo = carOwnerInfo.copy(phone = "")
                return
            }
            coroutineScope.launch {
                checkPhone()
            }
        }
    }

    fun removeChinese(value: String): String {
        return value.replace(Regex("[\\u4e00-\\u9fa5]"), "")
    }

    fun onWechatChanged(value: String) {
        // Truncates before stripping, so the stored value can be shorter than 20; the toast shows
        // whenever anything was stripped.
        val limited = value.take(ownerWxMaxLength)
        val safeValue = removeChinese(limited)
        if (limited != safeValue) {
            Uni.showToast("微信号不支持中文")
        }
        carOwnerInfo = carOwnerInfo.copy(wx = safeValue)
    }

    fun chooseWxImageAndUpload(uploads: List<CoordinatedImageUpload>) {
        // Only one WeChat image upload at a time; a pending upload blocks choosing another.
        if (uploads.isNotEmpty()) {
            return
        }
        Uni.chooseImage(count = 1) { filePaths ->
            val path = filePaths.firstOrNull()?.trim().orEmpty()
            if (path.isNotBlank()) {
                ReliableImageUploadCoordinator.enqueue(CUSTOMER_WX_ID, listOf(path))
            }
        }
    }

    fun openWxPage(uploads: List<CoordinatedImageUpload>) {
        if (!guardEdit()) {
            return
        }
        val upload = uploads.firstOrNull()
        // A failed upload is retried on tap; an in-flight one ignores the tap.
        if (upload?.failed == true) {
            ReliableImageUploadCoordinator.retry(CUSTOMER_WX_ID, upload.uploadId)
            return
        }
        if (upload != null) {
            return
        }
        if (carOwnerInfo.wx.isBlank()) {
            chooseWxImageAndUpload(uploads)
            return
        }
        unregisterWxCallback()
        // A timestamped event name keeps an earlier child page's result from reaching this
        // listener.
        val eventName = "getcar_wx_${System.currentTimeMillis()}"
        wxEventName = eventName
        wxCallback = EventUtil.on(eventName) inner@{ value ->
            val wx = (value as? Map<*, *>)?.get("wx")?.toString()?.trim().orEmpty()
            if (wx.isBlank()) {
                return@inner
            }
            onWechatChanged(wx)
            // One-shot listener: removed after the first non-blank value.
            unregisterWxCallback()
            routeState = routeState.copy(expectResult = true)
        }
        navigateToChild(
            "pages/book/customer/wx/wx",
            mapOf(
                "event" to eventName,
                "wx" to carOwnerInfo.wx,
                "type" to "车主",
            ),
            true,
        )
    }

}
