/*
 * Holds the like-activity form and runs its load, save and share flows. initData and getData load
 * the current shop, then the owner's omit list of shop ids, then the saved wheel of type 3; fields
 * the user has edited survive that reload. patchForm updates the form field by field, and
 * handleSubmit validates the form, posts it and clears the edit flags. handleShare checks the shop
 * and user before shareWheel posts the share, stores the parsed payload and opens a drawer whose
 * items read that payload when tapped. Each modal or panel hides the page's action buttons through
 * an event while it is shown.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.DateTimePickerMode
import cn.valrorio.common.components.DateTimePickerOptions
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.KeyboardOptions
import cn.valrorio.common.components.KeyboardPanelType
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cn.valrorio.common.models.asBoolean

// State of the like-activity tab (a wheel of type 3): the like target, end time and remarks, and the
// share of the saved activity.
internal class LikeActivityState {
    private val logger = Logger("LikeActivity")
    // Incremented per wheel request so that stale responses are dropped
    private var latestWheelRequestId = 0
    // Fields edited by the user keep their value when the wheel is reloaded
    private var isLikeCountDirty = false
    private var isEndTimeDirty = false
    private var isRemarksDirty = false
    /**
     * Set by shareWheel from the share response and read by the drawer items and share methods at
     * tap time, so they act on the payload of the latest successful share.
     */
    private var currentSharePayload by mutableStateOf(
        LikeActivitySharePayload()
    )

    /**
     * Shop ids loaded by getOmits for the shop owner; isOmit checks the current shopId against
     * this list.
     */
    var omits by mutableStateOf(listOf<Long>())
        private set
    var shop by mutableStateOf<Shop?>(null)
        private set
    /**
     * Stays 0 until loadBaseData finds a shop; getWheel returns early and handleSubmit refuses
     * while it is 0 or less.
     */
    var shopId by mutableStateOf(0L)
        private set
    /**
     * Replaced as a whole rather than changed in place, because mutableStateOf only notices a new
     * value being assigned.
     */
    var myForm by mutableStateOf(
        LikeActivityForm()
    )
        private set
    /**
     * Incremented only when getWheel rebuilds the form from server data, never by patchForm edits.
     */
    var formDataVersion by mutableStateOf(0)
        private set

    /**
     * False while shopId is unknown (0), even if the omit list is already filled.
     */
    fun isOmit(): Boolean = shopId > 0L && omits.contains(shopId)

    /**
     * Display form of the end time with slashes and no seconds, e.g. yyyy-MM-dd HH:mm:ss splits on
     * ":" into yyyy/MM/dd HH, mm, ss and becomes yyyy/MM/dd HH:mm; a value with no colon comes
     * back with only the dashes replaced.
     */
    val followDate: String get() {
        if (myForm.endTime.isEmpty()) {
            return ""
        }
        val formatted = myForm.endTime.replace("-", "/")
        val parts = formatted.split(":")
        return if (parts.size >= 2) "${parts[0]}:${parts[1]}" else formatted
    }

    /**
     * Visibility is broadcast through EventUtil rather than set on the buttons directly, so each
     * overlay here pairs a hide with a show when it closes.
     */
    fun setActionButtonsVisible(visible: Boolean) {
        EventUtil.fire(
            "prize-action-buttons-visible",
            mapOf("visible" to visible)
        )
    }

    /**
     * Restores the buttons in case the tab is left while an overlay had hidden them.
     */
    fun dispose() {
        setActionButtonsVisible(true)
    }

    // The default end time is set before the load, so the form shows one while it runs.
    suspend fun initData() {
        ensureDefaultEndTime()
        getData()
    }

    /**
     * Order matters: getOmits reads the owner from the shop loaded first, and getWheel needs the
     * shopId it sets. The final ensureDefaultEndTime covers a call of getData on its own when the
     * wheel request returns nothing or fails.
     */
    suspend fun getData() {
        loadBaseData()
        getOmits()
        getWheel()
        ensureDefaultEndTime()
    }

    /**
     * Null fields in the patch keep their current value, so a patch changes only what it names.
     * With markDirty false, used for server and default values, the dirty flags stay as they were.
     */
    fun patchForm(
        patch: LikeActivityFormPatch,
        markDirty: Boolean = true,
    ) {
        if (markDirty) {
            markFormPatchDirty(patch)
        }
        myForm = myForm.copy(
            id = patch.id ?: myForm.id,
            num = patch.num ?: myForm.num,
            prizeType = patch.prizeType ?: myForm.prizeType,
            likeCount = patch.likeCount ?: myForm.likeCount,
            endTime = patch.endTime ?: myForm.endTime,
            remarks = patch.remarks ?: myForm.remarks,
        )
    }

    /**
     * Closes any other keyboard first, then opens a numeric panel limited to 3 characters. Both
     * each input and the confirm write likeCount, and onInput returns the value unchanged so the
     * panel keeps it. The panel's show and hide toggle the action buttons the opposite way.
     */
    fun openLikeCountKeyboard(
        keyboardController: KeyboardController,
        closeKeyboard: () -> Unit,
    ) {
        closeKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = myForm.likeCount,
                maxlength = 3,
                title = "\u70b9\u8d5e\u6b21\u6570",
                onInput = { value ->
                    patchForm(LikeActivityFormPatch(likeCount = value))
                    value
                },
                onShowOrHide = { setActionButtonsVisible(!it) },
                onConfirm = { value ->
                    patchForm(LikeActivityFormPatch(likeCount = value))
                },
            ),
        )
    }

    /**
     * The picker allows from the start of tomorrow to the end of day 730. onDateConfirm then
     * refuses anything after the start of day 60, so the usable window is narrower than the
     * picker's. The buttons are hidden before opening, and both confirm and cancel show them
     * again.
     */
    fun openDatePicker(
        dateTimePickerController: DateTimePickerController,
        closeKeyboard: () -> Unit,
    ) {
        closeKeyboard()
        setActionButtonsVisible(false)
        dateTimePickerController.open(
            DateTimePickerOptions(
                mode = DateTimePickerMode.YMDHM,
                start = getDateOffset(1) + " 00:00:00",
                end = getDateOffset(730) + " 23:59:59",
                value = myForm.endTime,
                format = "yyyy-MM-dd HH:mm",
                onConfirm = { result ->
                    onDateConfirm(result.label)
                    setActionButtonsVisible(true)
                },
                onCancel = { setActionButtonsVisible(true) },
            ),
        )
    }

    /**
     * Checks run in order, and the first one that fails shows its alert and stops: no shop loaded,
     * shop in the omit list, shop without sharePrize, user not real-named. Only after all pass is
     * the share confirmed. The form is not saved here; shareWheel uses the id already in myForm.
     */
    fun handleShare(
        scope: CoroutineScope,
        shareDrawerController: ShareDrawerController,
        onNavigate: (String, Map<String, Any?>) -> Unit,
    ) {
        val currentShop = shop ?: run {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u5e97\u94fa\u4fe1\u606f")
            return
        }
        if (isOmit()) {
            // The owner is sent to set up the omit through goSmsOmit; anyone else is offered a
            // call to the owner.
            val isOwner = currentShop.owner.userId.toLong() == userService.user.userId
            showAlert(
                "\u8be5\u5e97\u94fa\u6682\u65e0\u6743\u9650\u53d1\u8d77\u62bd\u5956\u6d3b\u52a8\uff01\u5982\u9700\u4f7f\u7528\u8bf7\u8054\u7cfb\u5e97\u94fa\u521b\u5efa\u4eba\u5f00\u542f\u3002",
                showCancel = true,
                confirmText = if (isOwner) "\u53bb\u8bbe\u7f6e" else "\u8054\u7cfb\u521b\u5efa\u4eba",
                onConfirm = {
                    if (isOwner) {
                        goSmsOmit(onNavigate)
                    } else {
                        callOwner()
                    }
                },
            )
            return
        }
        if (!currentShop.sharePrize) {
            showAlert(
                "\u60a8\u6682\u65e0\u6743\u9650\u8bbe\u7f6e\u62bd\u5956\u6d3b\u52a8\uff01\u5982\u6709\u7591\u95ee\u8bf7\u8054\u7cfb\u5e97\u94fa\u521b\u5efa\u4eba\u5f00\u901a\u3002",
                showCancel = true,
                confirmText = "\u8054\u7cfb\u521b\u5efa\u4eba",
                onConfirm = { callOwner() },
            )
            return
        }
        // Real-name status is a fixed-string comparison on the user's identity status in
        // isRealNamed.
        if (!isRealNamed()) {
            showAlert(
                "\u60a8\u7684\u8d26\u53f7\u6682\u672a\u5b9e\u540d\u8ba4\u8bc1\uff01\u8bf7\u5b9e\u540d\u8ba4\u8bc1\u4e4b\u540e\u518d\u4f7f\u7528\u62bd\u5956\u6d3b\u52a8",
                showCancel = true,
                onConfirm = { onNavigate("pages/payment/idcard/idcard", emptyMap()) },
            )
            return
        }
        showAlert(
            "\u786e\u5b9a\u53d1\u8d77\u5e76\u5206\u4eab\u6b64\u62bd\u5956\u6d3b\u52a8\u5417\uff1f",
            showCancel = true,
            onConfirm = {
                scope.launch {
                    // Launched because shareWheel suspends and the modal's confirm callback does
                    // not.
                    shareWheel(scope, shareDrawerController)
                }
            },
        )
    }

    /**
     * Saves the form first and opens the preview only from onBack. handleSubmit calls onBack after
     * its success toast and one-second delay, since afterConfirm is null here. The preview URL
     * reads myForm.id after the save has copied in the server id.
     */
    fun preview(
        scope: CoroutineScope,
        onNavigate: (String, Map<String, Any?>) -> Unit,
    ) {
        scope.launch {
            handleSubmit(
                onBack = {
                    onNavigate(
                        "pages/common/webpage/webpage",
                        mapOf(
                            "url" to "https://h5.prize-share.example/app-h5/prize/wheel?mode=tmp&id=${myForm.id}&phone=${userService.user.phone}&type=3",
                        ),
                    )
                },
            )
        }
    }

    /**
     * Returns true only after a successful save. If afterConfirm is given, it runs at once, with
     * no success toast and no delay. Otherwise the toast shows, and after 1000 ms onBack runs if
     * it was given.
     */
    suspend fun handleSubmit(
        afterConfirm: (() -> Unit)? = null,
        onSaved: () -> Unit = {},
        onBack: (() -> Unit)? = null,
    ): Boolean {
        if (!validateForm()) {
            return false
        }
        // Both ids must be positive; 0 means the user or the shop was not loaded.
        if (userService.user.userId <= 0L || shopId <= 0L) {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u5e97\u94fa\u4fe1\u606f")
            return false
        }
        Uni.showLoading()
        return try {
            // likeCount is sent as a number, and text that does not parse falls back to 1.
            // validateForm has already refused values of 0 or less.
            val response = httpManager.post<Map<String, Any?>>(
                url = "v2/prize/wheel/add",
                data = mapOf(
                    "id" to myForm.id,
                    "prizeType" to myForm.prizeType,
                    "endTime" to myForm.endTime,
                    "likeCount" to myForm.likeCount.asInt(1),
                    "remarks" to myForm.remarks,
                    "userId" to userService.user.userId,
                    "shopId" to shopId,
                ),
            )
            // Loading is hidden on the success path here and again in the catch for failures
            // thrown by post.
            Uni.hideLoading()
            if (response.responseCode() != 200) {
                showAlert(response["msg"].asString("\u4fdd\u5b58\u5931\u8d25"))
                return false
            }
            // The saved wheel's id is copied into the form so a later save, preview or share uses
            // the server id. markDirty is false because this is not a user edit.
            val wheel = response["data"].extractDataNode().asMap()
            if (wheel != null) {
                patchForm(
                    LikeActivityFormPatch(
                        id = wheel["id"].asLong(myForm.id),
                    ),
                    markDirty = false,
                )
            }
            // Edit flags are cleared after saving, so the next getWheel takes the server values
            // again.
            resetFormDirtyState()
            onSaved()
            if (afterConfirm != null) {
                afterConfirm()
                true
            } else {
                Uni.showSuccessToast("\u4fdd\u5b58\u6210\u529f")
                delay(1000)
                onBack?.invoke()
                true
            }
        } catch (exception: Exception) {
            logger.error("[LikeActivity] handleSubmit failed", exception.message)
            Uni.hideLoading()
            // A tab left (its scope cancelled) while saving or sharing is no network failure: nothing is told.
            if (exception is CancellationException) throw exception
            showAlert("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            false
        }
    }

    /**
     * The shop may be null; shopId then becomes 0 and the later steps skip or refuse.
     */
    private suspend fun loadBaseData() {
        val latestShop = shopService.refreshCurrentShopSharePrize()
        shop = latestShop
        shopId = latestShop?.storeId?.toLong() ?: 0L
    }

    /**
     * Only fields present in the patch are flagged. id, num and prizeType are not tracked, since
     * getWheel always takes id and num from the server and fixes prizeType at 3.
     */
    private fun markFormPatchDirty(patch: LikeActivityFormPatch) {
        if (patch.likeCount != null) {
            isLikeCountDirty = true
        }
        if (patch.endTime != null) {
            isEndTimeDirty = true
        }
        if (patch.remarks != null) {
            isRemarksDirty = true
        }
    }

    private fun resetFormDirtyState() {
        isLikeCountDirty = false
        isEndTimeDirty = false
        isRemarksDirty = false
    }

    /**
     * With no owner id the list is cleared. On a non-200 response or an exception the previous
     * list stays, and only ids above 0 are kept.
     */
    private suspend fun getOmits() {
        val ownerId = shop?.owner?.userId?.toLong() ?: 0L
        if (ownerId <= 0L) {
            omits = emptyList()
            return
        }
        try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "smsBuy/get/omits",
                data = mapOf("userId" to ownerId),
            )
            if (response.responseCode() != 200) {
                return
            }
            omits = response["data"].extractDataNode().asValueList()
                .mapNotNull { item -> item.asLong().takeIf { it > 0L } }
        } catch (exception: Exception) {
            logger.error("[LikeActivity] getOmits failed", exception.message)
        }
    }

    private suspend fun getWheel() {
        // Returning here takes no new request id, so an earlier request still in flight can still
        // apply its response.
        if (userService.user.userId <= 0L || shopId <= 0L) {
            return
        }
        // For example, if calls A (id 1) and B (id 2) overlap, A's response finds
        // latestWheelRequestId at 2 and is dropped, so only B writes the form.
        val requestId = ++latestWheelRequestId
        try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "v2/prize/wheel/get",
                data = mapOf(
                    "userId" to userService.user.userId,
                    "shopId" to shopId,
                    "type" to 3L,
                ),
                guardOptions = HttpRequestGuardOptions(),
            )
            if (requestId != latestWheelRequestId) {
                return
            }
            if (response.responseCode() != 200) {
                return
            }
            // A missing or non-map data node leaves the form unchanged.
            val data = response["data"].extractDataNode().asMap() ?: return
            // A blank or missing server likeCount becomes "1"; prizeType is always 3 for this tab.
            val currentForm = myForm
            // Merge rule: each field the user has edited keeps its local value (dirty flag set),
            // and every other field takes the server value.
            myForm = LikeActivityForm(
                id = data["id"].asLong(),
                num = data["num"].asString(),
                likeCount = if (isLikeCountDirty) currentForm.likeCount else data["likeCount"].asString("1").ifBlank { "1" },
                endTime = if (isEndTimeDirty) currentForm.endTime else data["endTime"].asString(),
                remarks = if (isRemarksDirty) currentForm.remarks else data["remarks"].asString(),
                prizeType = 3,
            )
            formDataVersion += 1
            // Runs again after the rebuild because the server may return an empty endTime.
            ensureDefaultEndTime()
        } catch (exception: Exception) {
            // A failure of a superseded request is not logged.
            if (requestId != latestWheelRequestId) {
                return
            }
            logger.error("[LikeActivity] getWheel failed", exception.message)
        }
    }

    /**
     * Fills only an empty end time, and with markDirty false, so a later getWheel can still
     * replace the default.
     */
    private fun ensureDefaultEndTime() {
        if (myForm.endTime.isEmpty()) {
            patchForm(
                LikeActivityFormPatch(endTime = getDefaultEndTime()),
                markDirty = false,
            )
        }
    }


    /**
     * Midnight at the start of the day ten days from now, in yyyy-MM-dd 00:00:00 form.
     */
    private fun getDefaultEndTime(): String = getDateOffset(10) + " 00:00:00"

    /**
     * Adds the days to the current local date, with Calendar rolling over month and year, and
     * formats only the date part.
     */
    private fun getDateOffset(days: Int): String {
        val calendar = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, days)
        }
        return DATE_FORMAT.format(calendar.time)
    }

    /**
     * The picker's yyyy-MM-dd HH:mm label gets ":00" seconds to match the stored yyyy-MM-dd
     * HH:mm:ss form; any other string passes through unchanged.
     */
    private fun normalizePickedTime(value: String): String {
        val regex = Regex("""^\d{4}-\d{2}-\d{2}\s\d{2}:\d{2}$""")
        return if (regex.matches(value)) "$value:00" else value
    }

    private fun onDateConfirm(value: String) {
        val normalized = normalizePickedTime(value)
        // Picks after the start of the day 60 days from today are refused with a toast, and the
        // form keeps its old end time.
        if (isAfterDateTime(normalized, getDateOffset(60) + " 00:00:00")) {
            Uni.showToast("\u7ed3\u675f\u65e5\u671f\u4e0d\u80fd\u8d85\u8fc760\u5929")
            return
        }
        patchForm(
            LikeActivityFormPatch(endTime = normalized),
        )
    }

    private fun validateForm(): Boolean {
        // The like target must be a whole number of at least 1.
        if (myForm.likeCount.trim().asInt(0) <= 0) {
            Uni.showToast("\u8bf7\u8bbe\u7f6e\u70b9\u8d5e\u8fbe\u6807\u6570")
            return false
        }
        return true
    }

    /**
     * Hides the action buttons while the modal is open and shows them again in the success
     * callback whatever the answer. onConfirm runs only when the user confirms.
     */
    private fun showAlert(
        message: String,
        showCancel: Boolean = false,
        confirmText: String = "\u786e\u5b9a",
        cancelText: String = "\u53d6\u6d88",
        onConfirm: () -> Unit = {},
    ) {
        setActionButtonsVisible(false)
        Uni.showModal(
            title = "\u63d0\u793a",
            content = message,
            showCancel = showCancel,
            cancelText = cancelText,
            confirmText = confirmText,
            success = { result ->
                setActionButtonsVisible(true)
                if (result.confirm) {
                    onConfirm()
                }
            },
        )
    }

    /**
     * The target is the owner's user id from the loaded shop; without one there is a toast and no
     * navigation.
     */
    private fun goSmsOmit(onNavigate: (String, Map<String, Any?>) -> Unit) {
        val target = shop?.owner?.userId?.toLong() ?: 0L
        if (target <= 0L) {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u521b\u5efa\u4eba\u4fe1\u606f")
            return
        }
        onNavigate("pages/payment/sms/omit", mapOf("target" to target))
    }

    /**
     * Needs the owner's phone from the loaded shop; if it is empty, a toast is shown instead of
     * dialing.
     */
    private fun callOwner() {
        val phone = shop?.owner?.phone.orEmpty()
        if (phone.isEmpty()) {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u521b\u5efa\u4eba\u624b\u673a\u53f7")
            return
        }
        Uni.makePhoneCall(phone)
    }

    private fun isRealNamed(): Boolean = userService.user.identity.status == "\u5df2\u5b9e\u540d"

    /**
     * Returns silently when the form has no saved id or the user is unknown, so sharing before the
     * first save does nothing visible.
     */
    internal suspend fun shareWheel(scope: CoroutineScope, drawerController: ShareDrawerController) {
        if (myForm.id <= 0L || userService.user.userId <= 0L) {
            return
        }
        try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "v2/prize/wheel/share",
                data = mapOf(
                    "wheelId" to myForm.id,
                    "userId" to userService.user.userId,
                    "newShare" to true,
                ),
            )
            if (response.responseCode() != 200) {
                showAlert(response["msg"].asString("\u5206\u4eab\u5931\u8d25"))
                return
            }
            // Fires an event asking the records list to refresh, then waits 500 ms before the
            // drawer opens.
            EventUtil.fire("prize-records", mapOf("refresh" to true))
            delay(500)
            // Stored before the drawer opens, because the drawer items read currentSharePayload
            // when tapped.
            currentSharePayload = parseSharePayload(response["data"])
            openShareDrawer(scope, drawerController)
        } catch (exception: Exception) {
            logger.error("[LikeActivity] shareWheel failed", exception.message)
            // Cancellation is rethrown so it is not reported as a network error.
            if (exception is CancellationException) throw exception
            showAlert("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * Each item's enabled state is fixed from the payload at open time. The WeChat friend item
     * needs a mini program userName plus either its webpageUrl or the link; the other three need a
     * non-blank link. The suspending shares run in scope.
     */
    private fun openShareDrawer(scope: CoroutineScope, drawerController: ShareDrawerController) {
        val payload = currentSharePayload
        val link = payload.href.trim()
        val canShareWechatMiniProgram = payload.miniProgram.userName.trim().isNotEmpty() &&
            (payload.miniProgram.webpageUrl.trim().isNotEmpty() || link.isNotEmpty())
        drawerController.open(
            ShareDrawerOptions(
                items = listOf(
                    ShareDrawerItem(
                        id = "wechat_friend",
                        label = "\u5fae\u4fe1\u597d\u53cb",
                        iconRes = R.drawable.wx,
                        disabled = !canShareWechatMiniProgram,
                        onClick = { scope.launch { shareWechat(0) } },
                    ),
                    ShareDrawerItem(
                        id = "wechat_moments",
                        label = "\u670b\u53cb\u5708",
                        iconRes = R.drawable.pyq,
                        disabled = link.isEmpty(),
                        onClick = { scope.launch { shareWechat(1) } },
                    ),
                    ShareDrawerItem(
                        id = "wechat_work",
                        label = "\u4f01\u4e1a\u5fae\u4fe1",
                        iconRes = R.drawable.wxwork,
                        disabled = link.isEmpty(),
                        onClick = { scope.launch { shareWxWork() } },
                    ),
                    ShareDrawerItem(
                        id = "copy",
                        label = "\u590d\u5236\u94fe\u63a5",
                        iconRes = R.drawable.copy,
                        disabled = link.isEmpty(),
                        onClick = { copyShareLink() },
                    ),
                ),
            ),
        )
    }

    /**
     * shareType 0 sends a mini program card. Any other value shares the link as a web page, with
     * shareType 1 written into the config whatever value came in. Blank titles and summaries fall
     * back to fixed texts.
     */
    internal suspend fun shareWechat(shareType: Int) {
        val payload = currentSharePayload
        if (shareType == 0) {
            if (!shareWechatMiniProgram(payload)) {
                Uni.showFailToast("\u5c0f\u7a0b\u5e8f\u5206\u4eab\u53c2\u6570\u7f3a\u5931")
            }
            return
        }
        val link = payload.href.trim()
        if (link.isEmpty()) {
            Uni.showFailToast("\u5206\u4eab\u94fe\u63a5\u4e3a\u7a7a")
            return
        }
        val shared = weChatService.shareWeb(
            url = link,
            config = MessageConfig(
                title = payload.title.ifBlank { "\u62bd\u5956\u6d3b\u52a8" },
                description = payload.summary.ifBlank { "\u5feb\u6765\u53c2\u4e0e\u62bd\u5956\u6d3b\u52a8\u5427\uff01" },
                thumb = resolveWechatThumb(payload, miniProgramShare = false),
                shareType = 1,
            ),
        )
        if (!shared) {
            Uni.showFailToast("\u5206\u4eab\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * userName is required, and the page URL falls back from the mini program's webpageUrl to the
     * share link. If either is missing it returns false, so shareWechat shows a toast.
     */
    private suspend fun shareWechatMiniProgram(payload: LikeActivitySharePayload): Boolean {
        val source = payload.miniProgram
        if (source.userName.trim().isEmpty()) return false
        val href = source.webpageUrl.trim().ifEmpty { payload.href.trim() }
        if (href.isEmpty()) return false
        return weChatService.shareMiniProgram(
            miniProgram = MiniProgramConfig(
                webpageUrl = href,
                userName = source.userName,
                path = source.path,
                miniprogramType = source.miniprogramType,
                withShareTicket = source.withShareTicket,
            ),
            config = MessageConfig(
                title = payload.title.ifBlank { "\u62bd\u5956\u6d3b\u52a8" },
                description = payload.summary.ifBlank { "\u5feb\u6765\u53c2\u4e0e\u62bd\u5956\u6d3b\u52a8\u5427\uff01" },
                thumb = resolveWechatThumb(payload, miniProgramShare = true),
                shareType = 0,
            ),
        )
    }

    /**
     * Goes through the system share sheet with LINK content rather than a WeChat call; an
     * exception from it becomes a toast.
     */
    internal suspend fun shareWxWork() {
        val payload = currentSharePayload
        val link = payload.href.trim()
        if (link.isEmpty()) {
            Uni.showFailToast("\u5206\u4eab\u94fe\u63a5\u4e3a\u7a7a")
            return
        }
        try {
            systemShareService.share(
                ShareContent(
                    type = ShareType.LINK,
                    title = payload.title.ifBlank { "\u62bd\u5956\u6d3b\u52a8" },
                    summary = payload.summary.ifBlank { "\u5feb\u6765\u53c2\u4e0e\u62bd\u5956\u6d3b\u52a8\u5427\uff01" },
                    href = link,
                    imageUrl = payload.imageUrl,
                ),
            )
        } catch (exception: Exception) {
            logger.error("[LikeActivity] shareWxWork failed", exception.message)
            Uni.showFailToast("\u5206\u4eab\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * Copies the trimmed link; a blank link or a clipboard exception ends in a failure toast.
     */
    private fun copyShareLink() {
        val link = currentSharePayload.href.trim()
        if (link.isEmpty()) {
            Uni.showFailToast("\u5206\u4eab\u94fe\u63a5\u4e3a\u7a7a")
            return
        }
        try {
            Uni.setClipboardData(link)
            Uni.showSuccessToast("\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f")
        } catch (exception: Exception) {
            logger.error("[LikeActivity] copyShareLink failed", exception.message)
            Uni.showFailToast("\u590d\u5236\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * Mini program shares prefer mpImageUrl, then imageUrl; web shares prefer imageUrl, then
     * mpImageUrl. When both are blank, mpImageUrl is returned as it is.
     */
    private fun resolveWechatThumb(payload: LikeActivitySharePayload, miniProgramShare: Boolean): String {
        if (miniProgramShare) {
            if (payload.mpImageUrl.trim().isNotEmpty()) {
                return payload.mpImageUrl
            }
            if (payload.imageUrl.trim().isNotEmpty()) {
                return payload.imageUrl
            }
            return payload.mpImageUrl
        }
        return when {
            payload.imageUrl.trim().isNotEmpty() -> payload.imageUrl
            else -> payload.mpImageUrl
        }
    }

    /**
     * A bare string in data is taken as the link. A map is read with fallback keys, e.g. href is
     * the first non-blank of href, url, shareUrl, link and webUrl. Anything else gives an empty
     * payload, which disables every item except WeChat friend unless a mini program is present.
     */
    private fun parseSharePayload(value: Any?): LikeActivitySharePayload {
        val parsed = value.extractDataNode()
        if (parsed is String) {
            return LikeActivitySharePayload(href = parsed)
        }
        val map = parsed.asMap() ?: return LikeActivitySharePayload()
        return LikeActivitySharePayload(
            href = map["href"].asString()
                .ifBlank { map["url"].asString() }
                .ifBlank { map["shareUrl"].asString() }
                .ifBlank { map["link"].asString() }
                .ifBlank { map["webUrl"].asString() },
            title = map["title"].asString(),
            summary = map["summary"].asString()
                .ifBlank { map["desc"].asString() }
                .ifBlank { map["content"].asString() },
            imageUrl = map["imageUrl"].asString()
                .ifBlank { map["img"].asString() }
                .ifBlank { map["image"].asString() },
            mpImageUrl = map["mpImageUrl"].asString(),
            miniProgram = parseShareMiniProgramData(map["miniProgram"]),
        )
    }

    /**
     * The node goes through parseJsonValue before it is read, and a non-map result gives empty
     * data. id is preferred over userName, webUrl over webpageUrl, and type over miniprogramType,
     * which serves as its fallback.
     */
    private fun parseShareMiniProgramData(value: Any?): LikeActivityShareMiniProgramData {
        val source = value.parseJsonValue().asMap() ?: return LikeActivityShareMiniProgramData()
        return LikeActivityShareMiniProgramData(
            userName = source["id"].asString().ifBlank { source["userName"].asString() },
            path = source["path"].asString(),
            webpageUrl = source["webUrl"].asString().ifBlank { source["webpageUrl"].asString() },
            miniprogramType = source["type"].asInt(source["miniprogramType"].asInt()),
            withShareTicket = source["withShareTicket"].asBoolean(),
        )
    }

    /**
     * Date-only format used by getDateOffset, in the device's default locale.
     */
    private companion object {
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }
}
