/*
 * Builds the car-owner entry page for a given user and car, centred on the owner's phone and
 * WeChat fields. Typing a phone number filters it to at most 11 digits; a full number is checked
 * against a pattern and then against the server for an existing customer in the book, and a modal
 * lets the user keep the number or go to that customer. WeChat input is capped at 20 characters
 * with Chinese removed. Tapping the WeChat entry either queues one image upload through
 * ReliableImageUploadCoordinator or opens a child page and takes the value back through a one-off
 * EventUtil event. WechatRow draws one labelled single-line input row, and the last helper stores
 * a zip code cut to 6 characters.
 */
package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.utils.EventUtil
import kotlin.text.Regex
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.getBookService
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BookCarGetcarGetcarPage(
    userId: Long,
    carId: Long,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // An owner phone must be exactly this long before it is checked, and input is cut to this
    // length.
    val ownerPhoneMaxLength = 11
    val ownerWxMaxLength = 20
    // Keyed on carId, so a different car starts with no check running and not in editing mode.
    var checkingPhone by remember(carId) { mutableStateOf(false) }
    var phoneEditing by remember(carId) { mutableStateOf(false) }

    // Keeps the newest onNavigate for callbacks that outlive a recomposition.
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    // Asks the server whether a customer with this phone already exists in the book.
    suspend fun checkPhone() {
        val ownerPhone = carOwnerInfo.phone.trim()
        // Returns without a request unless the number has all 11 digits, no check is already
        // running, and both the runtime user id and the book id are positive. The running-check
        // flag stops repeated launches from onPhoneChanged from sending parallel requests.
        if (ownerPhone.length != ownerPhoneMaxLength || checkingPhone || getUserService().runtimeUserId <= 0L || book.bookId <= 0L) {
            return
        }
        checkingPhone = true
        try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "customer/checkPhone/v2",
                mapOf(
                    "userId" to getUserService().runtimeUserId,
                    "bookId" to book.bookId,
                    "phone" to ownerPhone,
                ),
            )
            // Any code other than 200 clears the phone and shows the server's msg, falling back to
            // a default text.
            if (response.getcarResponseCode() != 200) {
                carOwnerInfo = carOwnerInfo.copy(phone = "")
                Uni.showFailToast(response["msg"].asGetcarString("手机号校验失败"))
                return
            }

            val data = response["data"].asGetcarMap() ?: emptyMap()
            // The "count" field is used as the existing customer's id; zero or less ends the check
            // quietly, and the number is kept.
            val customerId = data["count"].asGetcarLong()
            // createAuth picks between the two modal texts and decides whether the user may keep
            // the duplicate number.
            val isAdmin = data["createAuth"].asGetcarBoolean()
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
                    // An admin who chooses "继续填写" keeps the number and goes on filling in the
                    // form.
                    result.confirm -> {
                        // Non-admins may not keep a duplicate phone, so it is cleared.
                        if (!isAdmin) {
                            carOwnerInfo = carOwnerInfo.copy(phone = "")
                        }
                    }

                    // "去查看" opens the duplicate; an admin keeps the number, a non-admin loses it.
                    result.cancel -> {
                        if (!isAdmin) {
                            carOwnerInfo = carOwnerInfo.copy(phone = "")
                        }
                        // Opens the existing customer with the data and id returned by the server.
                        handleDuplicatePhone(data, customerId)
                    }
                }
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine does not clear the phone or
            // show a toast.
            if (error is CancellationException) throw error
            logger.error("[Getcar] check phone failed", error.message ?: "")
            // A network or parsing failure clears the number, so the user must enter it again
            // before it is checked again.
            carOwnerInfo = carOwnerInfo.copy(phone = "")
            Uni.showFailToast("手机号校验失败")
        } finally {
            // Always resets the flag, so a later full number can be checked again.
            checkingPhone = false
        }
    }

    fun onPhoneChanged(value: String) {
        // Keeps digits only: "138-1234-5678" becomes "13812345678", and pasting "138123456789" is
        // cut to "13812345678".
        val safeValue = value.filter { it.isDigit() }
        val nextValue = if (safeValue.length > ownerPhoneMaxLength) {
            safeValue.take(ownerPhoneMaxLength)
        } else {
            safeValue
        }
        carOwnerInfo = carOwnerInfo.copy(phone = nextValue)
        phoneEditing = true
        // Shorter input is only stored; the pattern check and the server check run only when the
        // value reaches 11 digits.
        if (phoneEditing && nextValue.length == ownerPhoneMaxLength) {
            // The number must start with 1 and then a digit from 3 to 9: "13812345678" passes and
            // "12345678901" fails, which clears the field.
            if (!Regex("^1[3-9][0-9]{9}$").matches(nextValue)) {
                Uni.showFailToast("手机号格式错误")
                carOwnerInfo = carOwnerInfo.copy(phone = "")
                return
            }
            // The server check runs in the page's coroutine scope, so leaving the page cancels it.
            coroutineScope.launch {
                checkPhone()
            }
        }
    }

    fun removeChinese(value: String): String {
        return value.replace(Regex("[\\u4e00-\\u9fa5]"), "")
    }

    fun onWechatChanged(value: String) {
        // The text is cut to 20 characters before the Chinese is removed, so the result can be
        // shorter than 20; for example, "abc微信" is stored as "abc" with a toast.
        val limited = value.take(ownerWxMaxLength)
        val safeValue = removeChinese(limited)
        if (limited != safeValue) {
            Uni.showToast("微信号不支持中文")
        }
        carOwnerInfo = carOwnerInfo.copy(wx = safeValue)
    }

    fun chooseWxImageAndUpload(uploads: List<CoordinatedImageUpload>) {
        // Only one WeChat image may be in flight: any existing upload, pending or failed, blocks a
        // new choice.
        if (uploads.isNotEmpty()) {
            return
        }
        Uni.chooseImage(count = 1) { filePaths ->
            val path = filePaths.firstOrNull()?.trim().orEmpty()
            if (path.isNotBlank()) {
                // A blank or missing chosen path is ignored, and a valid one is queued under
                // CUSTOMER_WX_ID.
                ReliableImageUploadCoordinator.enqueue(CUSTOMER_WX_ID, listOf(path))
            }
        }
    }

    fun openWxPage(uploads: List<CoordinatedImageUpload>) {
        // Returns at once when guardEdit refuses editing.
        if (!guardEdit()) {
            return
        }
        val upload = uploads.firstOrNull()
        // Tapping a failed upload retries that same upload instead of opening the picker.
        if (upload?.failed == true) {
            ReliableImageUploadCoordinator.retry(CUSTOMER_WX_ID, upload.uploadId)
            return
        }
        // A pending or finished upload leaves the tap with no effect.
        if (upload != null) {
            return
        }
        // With no WeChat value yet, the tap goes to image choice instead of the child page.
        if (carOwnerInfo.wx.isBlank()) {
            chooseWxImageAndUpload(uploads)
            return
        }
        // Any earlier listener is removed first, so only one event callback is registered at a
        // time.
        unregisterWxCallback()
        // A millisecond timestamp makes the event name unique to this visit of the child page.
        val eventName = "getcar_wx_${System.currentTimeMillis()}"
        wxEventName = eventName
        wxCallback = EventUtil.on(eventName) inner@{ value ->
            val wx = (value as? Map<*, *>)?.get("wx")?.toString()?.trim().orEmpty()
            // An event without a non-blank "wx" entry is ignored, and the listener stays
            // registered.
            if (wx.isBlank()) {
                return@inner
            }
            onWechatChanged(wx)
            unregisterWxCallback()
            // The new value passes through the same length and Chinese filter as typed input
            // before the listener is removed.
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

/**
 * One labelled input row; when canEdit is false, tapping it calls onReadonly instead of allowing
 * input.
 */
@Composable
private fun WechatRow(
    label: String,
    hint: String,
    value: String,
    isFirst: Boolean,
    isLast: Boolean,
    canEdit: Boolean,
    onChange: (String) -> Unit,
    onReadonly: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                // Taps on a read-only row are reported to the caller.
                .clickable { if (!canEdit) onReadonly() }
                .padding(vertical = 3.dp),
    ) {
        // The label line above the input; isFirst and isLast are passed through to it unchanged.
        RowSkinnyEyebrow(
            label = label,
            isFirst = isFirst,
            isLast = isLast,
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 45.dp)
                    .background(
                        colorResource(R.color.color_F0F0F0),
                        RoundedCornerShape(4.dp),
                    ).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the input all the width the trailing icon leaves free.
            Box(
                modifier =
                    Modifier
                        .weight(1f),
            ) {
                // Filled text is drawn darker, and a blank value uses the lighter color.
                val hasV = value.isNotBlank()
                val color =
                    if (hasV) {
                        colorResource(
                            R.color.color_454545,
                        )
                    } else {
                        colorResource(R.color.color_A9A9A9)
                    }
                val wechatTextStyle =
                    TextStyle(
                        color = color,
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        lineHeight = getDisplayService().getFontSize(18f).sp,
                    )
                GetcarTextInput(
                    value = value,
                    placeholder = hint,
                    enabled = canEdit,
                    singleLine = true,
                    textStyle = wechatTextStyle,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The icon calls onReadonly on every tap, whatever canEdit is.
            Icon(
                "",
                iconSize = 13f,
                iconColor = colorResource(R.color.color_000000),
                modifier =
                    Modifier
                        .padding(start = 5.dp)
                        .clickable { onReadonly() },
            )
        }
    }
}

// One scrollable row with the owner's uploaded images, the pending uploads
// and, while fewer than five images are present, the add button.

private fun bookCarGetcarGetcarPageLambda118Lambda115Lambda84Lambda83(
    carOwnerInfo: MutableState<CarOwnerInfo>,
    value: String
): Unit {
    // Keeps at most the first 6 characters; for example, "1000011" is stored as "100001".
    return writeOwnerInfo(carOwnerInfo, ownerInfoOf(carOwnerInfo).copy(zipCode = value.take(6)))
}
