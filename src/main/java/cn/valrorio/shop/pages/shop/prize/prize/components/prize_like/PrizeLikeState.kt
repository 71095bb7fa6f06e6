/*
 * Holds the state behind a like-based prize wheel form: Compose-observable fields for the shop,
 * the omit list, the form and a version counter, plus plain dirty flags and a request counter.
 * getData loads the shop first, then the omits for its owner, then the saved wheel. Server values
 * are merged with locally edited ones, and defaults fill any gaps. Keyboards, the date picker and
 * a person-selection page write back through patchForm and patchSettingItem. handleSubmit
 * validates and posts the form. handleShare runs permission gates, then shareWheel posts the share
 * and opens a drawer whose items read the stored share payload.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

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
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getSystemShareService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.services.getWeChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The id returned by bindPersonPhoneCallback must be passed back to unbindPersonPhoneCallback.
 * dispose only shows the action buttons again and does not unbind, so the screen must make both
 * calls itself. Compose-observable fields have private setters, so every change goes through the
 * methods here.
 */
internal class PrizeLikeState {
    private val logger = Logger("PrizeLike")
    /**
     * Used unchanged as the event key for the live subscription, the sticky consume, the
     * unsubscribe, and the "event" value sent to the selection page, so all four uses share this
     * one string.
     */
    private val personPhoneEventKeyPrefix = "prize.like.personPhone.select"

    // Fields edited locally are kept when the server form is reloaded
    private var isPersonPhoneDirty = false
    private var isPrizeTimesDirty = false
    private var isLikeCountDirty = false
    private var isEndTimeDirty = false
    /**
     * Covers the whole settingList: editing one item's rate keeps every server item from replacing
     * the list, because patchSettingItem always passes the full rebuilt list.
     */
    private var isSettingListDirty = false
    private var isRemarksDirty = false

    // Only the latest wheel request may update the form
    private var latestWheelRequestId = 0

    /**
     * Shop ids whose prize sharing is blocked; filled by getOmits from the owner's record and left
     * as they were when that request fails.
     */
    var omits by mutableStateOf(emptyList<Long>())
        private set

    var shop by mutableStateOf<Shop?>(null)
        private set

    /**
     * 0 means no shop was loaded; getWheel and handleSubmit both stop on it, and isOmit is false
     * for it.
     */
    var shopId by mutableStateOf(0L)
        private set

    /**
     * Replaced as a whole on every change and never mutated in place, so each edit is a new value
     * for Compose to observe.
     */
    var myForm by mutableStateOf(PrizeLikeForm())
        private set

    /**
     * Bumped after a server reload in getWheel and after each patchSettingItem, but not by
     * patchForm alone, so readers keyed on it see only those two kinds of change.
     */
    var formDataVersion by mutableStateOf(0)
        private set

    /**
     * Set only by shareWheel. The drawer's disabled flags are computed from it when the drawer
     * opens, while the share and copy actions read it again when clicked.
     */
    private var currentSharePayload by mutableStateOf(PrizeLikeSharePayload())

    /**
     * Needs both loadBaseData and getOmits to have run; before that shopId is 0 and this stays
     * false.
     */
    val isOmit: Boolean
        get() = shopId > 0L && omits.contains(shopId)

    /**
     * Cuts the seconds off endTime and turns dashes into slashes: a value shaped yyyy-MM-dd
     * HH:mm:ss splits on colons into three parts and becomes yyyy/MM/dd HH:mm; a value without a
     * colon is returned only with slashes.
     */
    val followDate: String
        get() {
            if (myForm.endTime.isEmpty()) {
                return ""
            }
            val normalized = myForm.endTime.replace("-", "/")
            val timeParts = normalized.split(":")
            return if (timeParts.size >= 2) "${timeParts[0]}:${timeParts[1]}" else normalized
        }

    /**
     * Sums each item's rate text as converted by asDouble; validateForm requires this total to be
     * within 0.0001 of 100.
     */
    val rateTotal: Double
        get() = myForm.settingList.sumOf { it.attributeRate.asDouble() }

    val rateText: String
        get() = rateTotal.formatClean()

    /**
     * Broadcast on the event bus rather than stored here; every dialog, keyboard and the date
     * picker opened by this class hides the buttons and shows them again when closed.
     */
    fun setActionButtonsVisible(visible: Boolean) {
        EventUtil.fire(
            "prize-action-buttons-visible",
            mapOf("visible" to visible)
        )
    }

    /**
     * Only shows the action buttons again, so leaving while a dialog or keyboard has hidden them
     * does not keep them hidden.
     */
    fun dispose() {
        setActionButtonsVisible(true)
    }

    /**
     * Defaults are set before the network load so the form has values at once. The pending
     * selection is consumed before and after because getData suspends and a result can be posted
     * in between.
     */
    suspend fun initData() {
        consumePendingPersonPhoneSelection()
        ensureDefaultLikeCount()
        ensureDefaultEndTime()
        getData()
        consumePendingPersonPhoneSelection()
    }

    /**
     * Order matters: loadBaseData sets shop and shopId, which getOmits and getWheel read. Defaults
     * run after getWheel because the server may return blank fields. A selection applied at either
     * end marks the person fields dirty, so a later reload keeps it.
     */
    suspend fun getData() {
        consumePendingPersonPhoneSelection()
        loadBaseData()
        getOmits()
        getWheel()
        ensureDefaultLikeCount()
        ensureDefaultEndTime()
        ensureDefaultSettingList()
        consumePendingPersonPhoneSelection()
    }

    /**
     * Each non-null patch field replaces its value and null keeps the old one, so no field can be
     * cleared to null here. markDirty false is used for defaults and the saved id, so these do not
     * count as edits that later reloads must keep.
     */
    fun patchForm(patch: PrizeLikeFormPatch, markDirty: Boolean = true) {
        if (markDirty) {
            markFormPatchDirty(patch)
        }
        val currentForm = myForm
        myForm = PrizeLikeForm(
            id = patch.id ?: currentForm.id,
            num = patch.num ?: currentForm.num,
            prizeType = patch.prizeType ?: currentForm.prizeType,
            prizeTimes = patch.prizeTimes ?: currentForm.prizeTimes,
            personType = patch.personType ?: currentForm.personType,
            likeCount = patch.likeCount ?: currentForm.likeCount,
            phoneList = patch.phoneList ?: currentForm.phoneList,
            endTime = patch.endTime ?: currentForm.endTime,
            settingList = patch.settingList ?: currentForm.settingList,
            remarks = patch.remarks ?: currentForm.remarks
        )
    }

    /**
     * Out-of-range indexes are ignored. The list is rebuilt with only the item at index copied,
     * then set through patchForm, which marks the whole setting list dirty before formDataVersion
     * is bumped.
     */
    fun patchSettingItem(index: Int, patch: PrizeLikeSettingItemPatch) {
        if (index !in myForm.settingList.indices) {
            return
        }
        val updatedList = myForm.settingList.mapIndexed { itemIndex, item ->
            if (itemIndex == index) {
                item.copy(
                    attributeName = patch.attributeName ?: item.attributeName,
                    attributeValue = patch.attributeValue ?: item.attributeValue,
                    attributeRate = patch.attributeRate ?: item.attributeRate
                )
            } else {
                item
            }
        }
        patchForm(PrizeLikeFormPatch(settingList = updatedList))
        formDataVersion++
    }

    /**
     * The current selection goes out as plain maps with only phone and name, plus personType and
     * the event key. The answer returns under that key, either to the live callback or as sticky
     * data that consumePendingPersonPhoneSelection applies later.
     */
    fun openLikeSetting(
        onNavigate: (String, Map<String, Any?>) -> Unit,
        hideKeyboard: () -> Unit
    ) {
        hideKeyboard()
        val eventKey = personPhoneEventKeyPrefix

        onNavigate(
            "pages/shop/prize/like_person/like_person",
            mapOf(
                "phoneList" to myForm.phoneList.map {
                    mapOf("phone" to it.phone, "name" to it.name)
                },
                "personType" to myForm.personType,
                "event" to eventKey
            )
        )
    }

    /**
     * onInput and onConfirm both write likeCount, so the form follows each keystroke and marks
     * likeCount dirty. onInput returns the input unchanged, so nothing beyond maxlength 3 limits
     * the value here.
     */
    fun openLikeCountKeyboard(
        keyboardController: KeyboardController,
        hideKeyboard: () -> Unit
    ) {
        hideKeyboard()
        val value = myForm.likeCount
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = value,
                maxlength = 3,
                title = "点赞次数",
                onInput = { next ->
                    patchForm(PrizeLikeFormPatch(likeCount = next))
                    next
                },
                onShowOrHide = {
                    setActionButtonsVisible(!it)
                },
                onConfirm = { next ->
                    patchForm(PrizeLikeFormPatch(likeCount = next))
                }
            )
        )
    }

    /**
     * Same flow as openLikeCountKeyboard but for prizeTimes: each keystroke patches prizeTimes and
     * marks it dirty, so a later server reload keeps the typed value.
     */
    fun openTimesKeyboard(
        keyboardController: KeyboardController,
        hideKeyboard: () -> Unit
    ) {
        hideKeyboard()
        val value = myForm.prizeTimes
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = value,
                maxlength = 3,
                title = "抽奖次数",
                onInput = { next ->
                    patchForm(PrizeLikeFormPatch(prizeTimes = next))
                    next
                },
                onShowOrHide = {
                    setActionButtonsVisible(!it)
                },
                onConfirm = { next ->
                    patchForm(PrizeLikeFormPatch(prizeTimes = next))
                }
            )
        )
    }

    /**
     * Unlike the other keyboards, input passes through rateInput, which can keep the old value
     * instead of the typed one. Closing and confirming both run rateConfirm. maxlength 4 leaves
     * room for values such as 100 or 12.5.
     */
    fun openRateKeyboard(index: Int, keyboardController: KeyboardController, hideKeyboard: () -> Unit) {
        if (index !in myForm.settingList.indices) {
            return
        }
        hideKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = myForm.settingList[index].attributeRate,
                maxlength = 4,
                title = getRateTip(index),
                onInput = { value -> rateInput(value, index) },
                onClose = { value -> rateConfirm(value, index) },
                onShowOrHide = {
                    setActionButtonsVisible(!it)
                },
                onConfirm = { value -> rateConfirm(value, index) }
            )
        )
    }

    /**
     * The picker offers from tomorrow at 00:00:00 up to 730 days ahead at 23:59:59 with minute
     * precision. onDateConfirm then applies its own 60-day check to the chosen label before
     * anything is stored.
     */
    fun openDatePicker(dateTimePickerController: DateTimePickerController, hideKeyboard: () -> Unit) {
        hideKeyboard()
        setActionButtonsVisible(false)
        dateTimePickerController.open(
            DateTimePickerOptions(
                mode = DateTimePickerMode.YMDHM,
                value = myForm.endTime,
                start = "${getDateOffset(1)} 00:00:00",
                end = "${getDateOffset(730)} 23:59:59",
                format = "yyyy-MM-dd HH:mm",
                onConfirm = {
                    onDateConfirm(it.label)
                    setActionButtonsVisible(true)
                },
                onCancel = {
                    setActionButtonsVisible(true)
                }
            )
        )
    }

    /**
     * Gates run in order and stop at the first failure: no shop, shop in omits, shop without
     * sharePrize, user not real-named. Only then does a confirm dialog start shareWheel, which
     * returns at once for a form that has no saved id yet.
     */
    fun handleShare(
        scope: CoroutineScope,
        drawerController: ShareDrawerController,
        onNavigate: (String, Map<String, Any?>) -> Unit
    ) {
        val currentShop = shop
        if (currentShop == null) {
            Uni.showToast("未获取到店铺信息")
            return
        }
        if (isOmit) {
            // Compares the owner's userId converted to Long with the current user's id. On a match
            // the dialog leads to the omit settings page; otherwise it places a call to the owner.
            val isSelfOwner = currentShop.owner.userId.toLong() == getUserService().user.userId
            showAlert(
                message = "该店铺暂无权限发起抽奖活动！如需使用请联系店铺创建人开启。",
                showCancel = true,
                confirmText = if (isSelfOwner) "去设置" else "联系创建人",
                onConfirm = {
                    if (isSelfOwner) {
                        goSmsOmit(onNavigate)
                    } else {
                        callOwner()
                    }
                }
            )
            return
        }
        if (!currentShop.sharePrize) {
            showAlert(
                message = "您暂无权限设置抽奖活动！如有疑问请联系店铺创建人开通。",
                showCancel = true,
                confirmText = "联系创建人",
                onConfirm = { callOwner() }
            )
            return
        }
        if (!isRealNamed()) {
            showAlert(
                message = "您的账号暂未实名认证！请实名认证之后再使用抽奖活动",
                showCancel = true,
                onConfirm = { onNavigate("pages/payment/idcard/idcard", emptyMap()) }
            )
            return
        }
        showAlert(
            message = "确定发起并分享此抽奖活动吗？",
            showCancel = true,
            onConfirm = {
                scope.launch {
                    shareWheel(scope, drawerController)
                }
            }
        )
    }

    /**
     * Saves first and opens the preview only on success, since handleSubmit calls onBack only
     * after a good save with no afterConfirm. The URL is built inside onBack, so it carries the id
     * returned by the server.
     */
    fun preview(scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit) {
        scope.launch {
            handleSubmit(
                onBack = {
                    onNavigate(
                        "pages/common/webpage/webpage",
                        mapOf(
                            "url" to "https://h5.app.example/csj-h5/prize/wheel?mode=tmp&id=${myForm.id}&phone=${getUserService().user.phone}&type=2"
                        )
                    )
                }
            )
        }
    }

    /**
     * Returns true only after a 200 response. On success the server id is stored, all dirty flags
     * are cleared, onSaved runs, and then either afterConfirm, or a success toast, a one-second
     * wait and onBack.
     */
    suspend fun handleSubmit(
        afterConfirm: (() -> Unit)? = null,
        onSaved: () -> Unit = {},
        onBack: (() -> Unit)? = null
    ): Boolean {
        // validateForm shows its own toast, so this returns without adding a message.
        if (!validateForm()) {
            return false
        }
        if (getUserService().user.userId <= 0L || shopId <= 0L) {
            Uni.showToast("未获取到店铺信息")
            return false
        }
        Uni.showLoading()
        try {
            // likeCount is sent as an Int through asInt(1) while prizeTimes stays text;
            // settingList goes as a JSON string and phoneList as a comma-joined string from
            // submitPhoneList.
            val response = getHttpManager().post<Map<String, Any?>>(
                url = "v2/prize/wheel/add",
                data = mapOf(
                    "id" to myForm.id,
                    "prizeType" to myForm.prizeType,
                    "settingList" to myForm.settingList.toJsonString(),
                    "prizeTimes" to myForm.prizeTimes,
                    "endTime" to myForm.endTime,
                    "personType" to myForm.personType,
                    "phoneList" to submitPhoneList(),
                    "likeCount" to myForm.likeCount.asInt(1),
                    "remarks" to myForm.remarks,
                    "userId" to getUserService().user.userId,
                    "shopId" to shopId
                )
            )
            // Loading is hidden here on the success path and again in catch, so every exit after
            // showLoading hides it.
            Uni.hideLoading()
            if (response.responseCode() != 200) {
                showAlert(response["msg"].asString("保存失败"), false)
                return false
            }
            // The server id replaces the local one, with the current id as default, and markDirty
            // is false so saving is not treated as an edit.
            response["data"].extractDataNode().asMap()?.let { data ->
                patchForm(PrizeLikeFormPatch(id = data["id"].asLong(myForm.id)), false)
            }
            resetFormDirtyState()
            onSaved()
            if (afterConfirm != null) {
                afterConfirm()
            } else {
                Uni.showSuccessToast("保存成功")
                // onBack runs only after the toast and this one-second wait; if the scope is
                // cancelled during the wait, the catch below hides loading and rethrows the
                // CancellationException.
                delay(1000)
                onBack?.invoke()
            }
            return true
        } catch (e: Exception) {
            logger.error("[PrizeLike] handleSubmit failed", e.message)
            Uni.hideLoading()
            // A tab left (its scope cancelled) while saving or sharing is no network failure: nothing is told.
            if (e is CancellationException) throw e
            showAlert("网络异常，请稍后再试", false)
            return false
        }
    }

    /**
     * Returns the subscription id that unbindPersonPhoneCallback needs to remove this listener.
     */
    fun bindPersonPhoneCallback(): String {
        return EventUtil.on(personPhoneEventKeyPrefix) { data ->
            applyPersonPhonePayload(data)
        }
    }

    /**
     * Applies a selection posted while no live callback received it; a null result means nothing
     * is pending and the form is left as is.
     */
    fun consumePendingPersonPhoneSelection() {
        val stickyData = EventUtil.consumeSticky(personPhoneEventKeyPrefix)
        if (stickyData != null) {
            applyPersonPhonePayload(stickyData)
        }
    }

    fun unbindPersonPhoneCallback(subscriptionId: String) {
        EventUtil.off(personPhoneEventKeyPrefix, subscriptionId)
    }

    /**
     * Non-map payloads are ignored. A missing personType keeps the current one, while phoneList is
     * always replaced by what parses, which may be an empty list.
     */
    private fun applyPersonPhonePayload(data: Any?) {
        val payload = data.asMap() ?: return
        applyPersonPhoneSelection(
            personType = payload["personType"].asInt(myForm.personType),
            phoneList = parsePhoneList(payload["phoneList"])
        )
    }

    /**
     * Sets the person flag directly and patches with markDirty false; since the patch holds only
     * personType and phoneList, the result matches a marked patch.
     */
    private fun applyPersonPhoneSelection(personType: Int, phoneList: List<PrizeLikePhoneItem>) {
        isPersonPhoneDirty = true
        patchForm(PrizeLikeFormPatch(personType = personType, phoneList = phoneList), false)
    }

    /**
     * personType and phoneList share one flag because getWheel restores them as a pair.
     */
    private fun markFormPatchDirty(patch: PrizeLikeFormPatch) {
        if (patch.personType != null || patch.phoneList != null) {
            isPersonPhoneDirty = true
        }
        if (patch.prizeTimes != null) {
            isPrizeTimesDirty = true
        }
        if (patch.likeCount != null) {
            isLikeCountDirty = true
        }
        if (patch.endTime != null) {
            isEndTimeDirty = true
        }
        if (patch.settingList != null) {
            isSettingListDirty = true
        }
        if (patch.remarks != null) {
            isRemarksDirty = true
        }
    }

    /**
     * Called only after a successful save, so a failed save keeps local edits protected from the
     * next reload.
     */
    private fun resetFormDirtyState() {
        isPersonPhoneDirty = false
        isPrizeTimesDirty = false
        isLikeCountDirty = false
        isEndTimeDirty = false
        isSettingListDirty = false
        isRemarksDirty = false
    }

    /**
     * shop may be null; shopId then becomes 0, which makes getWheel and handleSubmit stop early.
     */
    private suspend fun loadBaseData() {
        shop = getShopService().refreshCurrentShopSharePrize()
        shopId = shop?.storeId?.toLong() ?: 0L
    }

    /**
     * A missing owner clears omits. A non-200 response or an exception leaves the previous list in
     * place. Only ids above 0 are kept from the response.
     */
    private suspend fun getOmits() {
        val ownerId = shop?.owner?.userId?.toLong() ?: 0L
        if (ownerId <= 0L) {
            omits = emptyList()
            return
        }
        try {
            val response = getHttpManager().post<Map<String, Any?>>(
                url = "smsBuy/get/omits",
                data = mapOf("userId" to ownerId)
            )
            if (response.responseCode() != 200) {
                return
            }
            omits = response["data"].extractDataNode().asValueList()
                .mapNotNull { value ->
                    val itemId = value.asLong()
                    if (itemId > 0) itemId else null
                }
        } catch (e: Exception) {
            logger.error("[PrizeLike] getOmits failed", e.message)
        }
    }

    /**
     * Each call takes a new id before suspending. A response whose id is no longer the latest is
     * dropped. Example: calls A (id 1) and B (id 2) overlap; if A answers last, 1 differs from 2
     * and A's data never reaches the form.
     */
    private suspend fun getWheel() {
        if (getUserService().user.userId <= 0L || shopId <= 0L) {
            return
        }
        val requestId = latestWheelRequestId + 1
        latestWheelRequestId = requestId
        try {
            val response = getHttpManager().post<Map<String, Any?>>(
                url = "v2/prize/wheel/get",
                data = mapOf(
                    "userId" to getUserService().user.userId,
                    "shopId" to shopId,
                    "type" to 2L
                ),
                guardOptions = HttpRequestGuardOptions()
            )
            if (requestId != latestWheelRequestId) {
                return
            }
            if (response.responseCode() != 200) {
                return
            }
            val data = response["data"].extractDataNode().asMap() ?: return
            // An empty or missing server list becomes the default list, so a reload never installs
            // an empty setting list from the server.
            val settingList = parseSettingList(data["settingList"]).ifEmpty { defaultPrizeLikeSettingList() }
            val phoneList = parsePhoneList(data["phoneList"])
            val current = myForm
            // Each user-editable field takes the local value when its dirty flag is set and the
            // server value otherwise. id and num always come from the response, and prizeType is
            // fixed at 2, the same type sent in the request.
            myForm = PrizeLikeForm(
                id = data["id"].asLong(),
                num = data["num"].asString(),
                prizeType = 2,
                prizeTimes = if (isPrizeTimesDirty) {
                    current.prizeTimes
                } else {
                    // asString gets "1" as its default and ifBlank also turns a blank value into
                    // "1".
                    data["prizeTimes"].asString("1").ifBlank { "1" }
                },
                personType = if (isPersonPhoneDirty) current.personType else data["personType"].asInt(1),
                likeCount = if (isLikeCountDirty) current.likeCount else data["likeCount"].asString("1").ifBlank { "1" },
                phoneList = if (isPersonPhoneDirty) current.phoneList else phoneList,
                endTime = if (isEndTimeDirty) current.endTime else data["endTime"].asString(),
                settingList = if (isSettingListDirty) current.settingList else settingList,
                remarks = if (isRemarksDirty) current.remarks else data["remarks"].asString()
            )
            formDataVersion++
            ensureDefaultLikeCount()
            // endTime has no fallback above, so an empty server endTime is set here to ten days
            // ahead; the other two calls cover dirty values that are empty.
            ensureDefaultEndTime()
            ensureDefaultSettingList()
        } catch (e: Exception) {
            // A failure from a superseded request is dropped without logging.
            if (requestId != latestWheelRequestId) {
                return
            }
            logger.error("[PrizeLike] getWheel failed", e.message)
        }
    }

    /**
     * markDirty false means a filled-in default does not stop the server value replacing it on
     * reload.
     */
    private fun ensureDefaultLikeCount() {
        if (myForm.likeCount.isEmpty()) {
            patchForm(PrizeLikeFormPatch(likeCount = "1"), false)
        }
    }

    /**
     * The default is ten days from today at 00:00:00, in the full yyyy-MM-dd HH:mm:ss form.
     */
    private fun ensureDefaultEndTime() {
        if (myForm.endTime.isEmpty()) {
            patchForm(PrizeLikeFormPatch(endTime = getDefaultEndTime()), false)
        }
    }

    private fun ensureDefaultSettingList() {
        if (myForm.settingList.isEmpty()) {
            patchForm(PrizeLikeFormPatch(settingList = defaultPrizeLikeSettingList()), false)
        }
    }

    private fun getDefaultEndTime(): String {
        return "${getDateOffset(10)} 00:00:00"
    }

    /**
     * Adds days to the current device time and formats only the date; callers append the time
     * part.
     */
    private fun getDateOffset(days: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, days)
        return DATE_FORMAT.format(calendar.time)
    }

    /**
     * The picker label has the yyyy-MM-dd HH:mm shape, so ":00" is appended to match the seconds
     * form used by the defaults. Other shapes pass through unchanged.
     */
    private fun normalizePickedTime(value: String): String {
        return if (value.matches(Regex("^\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}$"))) {
            "$value:00"
        } else {
            value
        }
    }

    /**
     * A time after 60 days from today at 00:00:00, as judged by isAfterDateTime, gets a toast and
     * leaves endTime unchanged; otherwise the patch marks endTime dirty.
     */
    private fun onDateConfirm(value: String) {
        val normalized = normalizePickedTime(value)
        val maxEndTime = "${getDateOffset(60)} 00:00:00"
        if (isAfterDateTime(normalized, maxEndTime)) {
            Uni.showToast("结束日期不能超过60天")
            return
        }
        patchForm(PrizeLikeFormPatch(endTime = normalized))
    }

    /**
     * Uses the item's own name when set. Otherwise it builds a numbered title: index 2 takes the
     * third entry of names, and index 9, past the eight entries, uses "10".
     */
    private fun getRateTip(index: Int): String {
        val currentName = myForm.settingList.getOrNull(index)?.attributeName.orEmpty()
        if (currentName.isNotEmpty()) {
            return "${currentName}中奖概率"
        }
        val names = listOf("一", "二", "三", "四", "五", "六", "七", "八")
        return "奖品${names.getOrElse(index) { "${index + 1}" }}中奖概率"
    }

    /**
     * Returns the text that onInput hands back: the old rate on rejection, the new one otherwise.
     * A single value above 100 is refused first. Example: rates 30, 50, 20 with index 0 typed as
     * 40 total 110, so "30" is kept.
     */
    private fun rateInput(value: String, index: Int): String {
        val oldValue = myForm.settingList.getOrNull(index)?.attributeRate.orEmpty()
        val numericValue = value.asDouble()
        if (numericValue > 100) {
            Uni.showToast("单个奖品中奖概率不能超过100%")
            return oldValue
        }
        val total = myForm.settingList.mapIndexed { itemIndex, item ->
            if (itemIndex == index) numericValue else item.attributeRate.asDouble()
        }.sum()
        if (total > 100) {
            Uni.showToast("奖品总中奖概率不能超过100%")
            return oldValue
        }
        patchSettingItem(index, PrizeLikeSettingItemPatch(attributeRate = value))
        return value
    }

    /**
     * Only a value converting to 0.0, such as 0.00, is rewritten as "0"; every other value stays
     * as typed.
     */
    private fun rateConfirm(value: String, index: Int) {
        if (value.asDouble() == 0.0) {
            patchSettingItem(index, PrizeLikeSettingItemPatch(attributeRate = "0"))
        }
    }

    /**
     * Checks run in order and only the first failure is toasted. personType -1 means no choice was
     * made. For personType 2 every phone must match PHONE_REGEX, though an empty list passes.
     * Rates 33.33, 33.33 and 33.34 pass the 0.0001 tolerance.
     */
    private fun validateForm(): Boolean {
        if (myForm.likeCount.trim().isEmpty()) {
            Uni.showToast("请填写点赞达标数")
            return false
        }
        if (myForm.personType == -1) {
            Uni.showToast("请设置抽奖人")
            return false
        }
        if (myForm.personType == 2 && myForm.phoneList.any { it.phone.isEmpty() || !PHONE_REGEX.matches(it.phone) }) {
            Uni.showToast("抽奖人手机号不正确")
            return false
        }
        if (myForm.prizeTimes.trim().isEmpty()) {
            Uni.showToast("请填写抽奖次数")
            return false
        }
        if (myForm.settingList.any { it.attributeValue.trim().isEmpty() }) {
            Uni.showToast("请填写奖品名称")
            return false
        }
        if (abs(rateTotal - 100.0) > 0.0001) {
            Uni.showToast("中奖概率总和需等于100%")
            return false
        }
        return true
    }

    /**
     * Phones are sent only for personType 2: two items give "p1,p2" joined by a comma; any other
     * type, or an empty list, sends an empty string.
     */
    private fun submitPhoneList(): String {
        return if (myForm.personType == 2 && myForm.phoneList.isNotEmpty()) {
            myForm.phoneList.joinToString(",") { it.phone }
        } else {
            ""
        }
    }

    /**
     * The success callback shows the buttons again whether the user confirmed or cancelled;
     * onConfirm runs only on confirm.
     */
    private fun showAlert(
        message: String,
        showCancel: Boolean = false,
        confirmText: String = "确定",
        cancelText: String = "取消",
        onConfirm: () -> Unit = {}
    ) {
        setActionButtonsVisible(false)
        Uni.showModal(
            title = "提示",
            content = message,
            showCancel = showCancel,
            cancelText = cancelText,
            confirmText = confirmText,
            success = { result ->
                setActionButtonsVisible(true)
                if (result.confirm) {
                    onConfirm()
                }
            }
        )
    }

    /**
     * Sends the owner's user id, not the shop id, as the target.
     */
    private fun goSmsOmit(onNavigate: (String, Map<String, Any?>) -> Unit) {
        val ownerId = shop?.owner?.userId?.toLong() ?: 0L
        if (ownerId <= 0L) {
            Uni.showToast("未获取到创建人信息")
            return
        }
        onNavigate("pages/payment/sms/omit", mapOf("target" to ownerId))
    }

    /**
     * Without an owner phone, a toast is shown instead of a call.
     */
    private fun callOwner() {
        val phone = shop?.owner?.phone.orEmpty()
        if (phone.isEmpty()) {
            Uni.showToast("未获取到创建人手机号")
            return
        }
        Uni.makePhoneCall(phoneNumber = phone)
    }

    /**
     * Compares with one exact status text; any other value counts as not verified.
     */
    private fun isRealNamed(): Boolean {
        return getUserService().user.identity.status == "已实名"
    }

    /**
     * Returns silently for an unsaved form (id 0) or no user. On 200 it asks the records list to
     * refresh, waits 500 ms, stores the parsed payload and opens the drawer. Cancellation is
     * rethrown, not alerted.
     */
    suspend fun shareWheel(scope: CoroutineScope, drawerController: ShareDrawerController) {
        if (myForm.id <= 0L || getUserService().user.userId <= 0L) {
            return
        }
        try {
            val response = getHttpManager().post<Map<String, Any?>>(
                url = "v2/prize/wheel/share",
                data = mapOf(
                    "wheelId" to myForm.id,
                    "userId" to getUserService().user.userId,
                    "newShare" to true
                )
            )
            if (response.responseCode() != 200) {
                showAlert(response["msg"].asString("分享失败"), false)
                return
            }
            EventUtil.fire("prize-records", mapOf("refresh" to true))
            delay(500)
            currentSharePayload = parseSharePayload(response["data"])
            openShareDrawer(scope, drawerController)
        } catch (e: Exception) {
            logger.error("[PrizeLike] shareWheel failed", e.message)
            if (e is CancellationException) throw e
            showAlert("网络异常，请稍后再试", false)
        }
    }

    /**
     * Friend sharing needs a mini-program userName plus either its webpageUrl or the link; the
     * other three items need only the link. Items with missing data stay listed but are disabled.
     */
    private fun openShareDrawer(scope: CoroutineScope, drawerController: ShareDrawerController) {
        val sharePayload = currentSharePayload
        val shareLink = sharePayload.href.trim()
        val hasMiniProgram = sharePayload.miniProgram.userName.trim().isNotEmpty() &&
            (sharePayload.miniProgram.webpageUrl.trim().isNotEmpty() || shareLink.isNotEmpty())
        val shareItems = listOf(
            ShareDrawerItem(
                id = "wechat_friend",
                label = "微信好友",
                iconRes = R.drawable.wx,
                disabled = !hasMiniProgram,
                onClick = { scope.launch { shareWechat(0) } }
            ),
            ShareDrawerItem(
                id = "wechat_moments",
                label = "朋友圈",
                iconRes = R.drawable.pyq,
                disabled = shareLink.isEmpty(),
                onClick = { scope.launch { shareWechat(1) } }
            ),
            ShareDrawerItem(
                id = "wechat_work",
                label = "企业微信",
                iconRes = R.drawable.wxwork,
                disabled = shareLink.isEmpty(),
                onClick = { scope.launch { shareWxWork() } }
            ),
            ShareDrawerItem(
                id = "copy",
                label = "复制链接",
                iconRes = R.drawable.copy,
                disabled = shareLink.isEmpty(),
                onClick = { copyShareLink() }
            )
        )
        drawerController.open(
            ShareDrawerOptions(
                items = shareItems
            )
        )
    }

    /**
     * shareType 0 takes the mini-program path. Any other value is shared as a web link, with
     * shareType 1 in the config regardless of the argument.
     */
    suspend fun shareWechat(shareType: Int) {
        val sharePayload = currentSharePayload
        if (shareType == 0) {
            val shared = shareWechatMiniProgram(sharePayload)
            if (!shared) {
                Uni.showFailToast("小程序分享参数缺失")
            }
            return
        }
        val shareLink = sharePayload.href.trim()
        if (shareLink.isEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        val shared = getWeChatService().shareWeb(
            url = shareLink,
            config = MessageConfig(
                title = sharePayload.title.ifBlank { "抽奖活动" },
                description = sharePayload.summary.ifBlank { "快来参与抽奖活动吧！" },
                thumb = resolveWechatThumb(sharePayload, false),
                shareType = 1
            )
        )
        if (!shared) {
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }

    /**
     * Returns false without calling the service when userName is blank or no page URL exists.
     * webpageUrl wins over href; otherwise the result is what shareMiniProgram reports.
     */
    private suspend fun shareWechatMiniProgram(sharePayload: PrizeLikeSharePayload): Boolean {
        val miniProgramPayload = sharePayload.miniProgram
        if (miniProgramPayload.userName.trim().isEmpty()) {
            return false
        }
        // Falls back to the share link when the mini-program data has no webpageUrl; the same rule
        // sets the friend item's disabled flag in openShareDrawer.
        val fallbackPath = miniProgramPayload.webpageUrl.trim().ifEmpty { sharePayload.href.trim() }
        if (fallbackPath.isEmpty()) {
            return false
        }
        return getWeChatService().shareMiniProgram(
            miniProgram = MiniProgramConfig(
                webpageUrl = fallbackPath,
                userName = miniProgramPayload.userName,
                path = miniProgramPayload.path,
                miniprogramType = miniProgramPayload.miniprogramType,
                withShareTicket = miniProgramPayload.withShareTicket
            ),
            config = MessageConfig(
                title = sharePayload.title.ifBlank { "抽奖活动" },
                description = sharePayload.summary.ifBlank { "快来参与抽奖活动吧！" },
                thumb = resolveWechatThumb(sharePayload, true),
                shareType = 0
            )
        )
    }

    /**
     * Errors from the system share sheet are logged and shown as a failure toast instead of being
     * thrown.
     */
    suspend fun shareWxWork() {
        val sharePayload = currentSharePayload
        val shareLink = sharePayload.href.trim()
        if (shareLink.isEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        try {
            getSystemShareService().share(
                ShareContent(
                    type = ShareType.LINK,
                    title = sharePayload.title.ifBlank { "抽奖活动" },
                    summary = sharePayload.summary.ifBlank { "快来参与抽奖活动吧！" },
                    href = shareLink,
                    imageUrl = sharePayload.imageUrl
                )
            )
        } catch (e: Exception) {
            logger.error("[PrizeLike] shareWxWork failed", e.message)
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }

    /**
     * Clipboard errors are caught and shown as a toast rather than thrown.
     */
    private fun copyShareLink() {
        val shareLink = currentSharePayload.href.trim()
        if (shareLink.isEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        try {
            Uni.setClipboardData(shareLink)
            Uni.showSuccessToast("已复制到剪贴板")
        } catch (e: Exception) {
            logger.error("[PrizeLike] copyShareLink failed", e.message)
            Uni.showFailToast("复制失败，请稍后再试")
        }
    }

    /**
     * Mini-program shares prefer mpImageUrl, then imageUrl. Web shares use imageUrl and fall back
     * to mpImageUrl, which may itself be empty.
     */
    private fun resolveWechatThumb(
        sharePayload: PrizeLikeSharePayload,
        miniProgramShare: Boolean
    ): String {
        return if (miniProgramShare && sharePayload.mpImageUrl.trim().isNotEmpty()) {
            sharePayload.mpImageUrl
        } else if (sharePayload.imageUrl.trim().isNotEmpty()) {
            sharePayload.imageUrl
        } else {
            sharePayload.mpImageUrl
        }
    }

    /**
     * Accepts a comma-separated string, or a list whose items are maps with phone and name, or
     * plain strings. Example: "a, ,b" gives two items because blank pieces are dropped. Empty list
     * entries are skipped.
     */
    private fun parsePhoneList(value: Any?): List<PrizeLikePhoneItem> {
        val normalized = value.parseJsonValue()
        if (normalized is String && normalized.isNotBlank()) {
            return normalized
                .split(",")
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { PrizeLikePhoneItem(phone = it) }
                .toList()
        }
        return normalized.asValueList().mapNotNull { item ->
            val itemMap = item.asMap()
            when {
                itemMap != null -> PrizeLikePhoneItem(
                    phone = itemMap["phone"].asString(),
                    name = itemMap["name"].asString()
                )
                item.asString().isNotEmpty() -> PrizeLikePhoneItem(phone = item.asString())
                else -> null
            }
        }
    }

    /**
     * Items that are not maps are skipped, but the index still counts, so each item's fallback
     * comes from the default at its original position. Items past the default list get empty
     * fallbacks.
     */
    private fun parseSettingList(value: Any?): List<PrizeLikeSettingItem> {
        val defaultSettingList = defaultPrizeLikeSettingList()
        return value.asValueList().mapIndexedNotNull { index, item ->
            val record = item.asMap() ?: return@mapIndexedNotNull null
            val fallback = defaultSettingList.getOrNull(index)
            PrizeLikeSettingItem(
                attributeName = record.readTextByKeys(
                    keys = listOf("attributeName", "attribute_name", "label", "title"),
                    defaultValue = fallback?.attributeName.orEmpty()
                ),
                attributeValue = record.readTextByKeys(
                    keys = listOf("attributeValue", "attribute_value", "prizeName", "prize_name", "name", "value"),
                    defaultValue = fallback?.attributeValue.orEmpty()
                ),
                attributeRate = record.readTextByKeys(
                    keys = listOf("attributeRate", "attribute_rate", "rate", "probability"),
                    defaultValue = fallback?.attributeRate.orEmpty()
                )
            )
        }
    }

    /**
     * A plain string payload is used as the link itself, and a non-map payload gives an empty
     * payload. Otherwise href, summary and imageUrl each try several keys in order, and the first
     * non-blank one wins.
     */
    private fun parseSharePayload(value: Any?): PrizeLikeSharePayload {
        val normalized = value.extractDataNode()
        if (normalized is String) {
            return PrizeLikeSharePayload(href = normalized)
        }
        val source = normalized.asMap() ?: return PrizeLikeSharePayload()
        return PrizeLikeSharePayload(
            href = source["href"].asString()
                .ifBlank { source["url"].asString() }
                .ifBlank { source["shareUrl"].asString() }
                .ifBlank { source["link"].asString() }
                .ifBlank { source["webUrl"].asString() },
            title = source["title"].asString(),
            summary = source["summary"].asString()
                .ifBlank { source["desc"].asString() }
                .ifBlank { source["content"].asString() },
            imageUrl = source["imageUrl"].asString()
                .ifBlank { source["img"].asString() }
                .ifBlank { source["image"].asString() },
            mpImageUrl = source["mpImageUrl"].asString(),
            miniProgram = parseShareMiniProgramData(source["miniProgram"])
        )
    }

    /**
     * id is preferred to userName and webUrl to webpageUrl. type is read with miniprogramType as
     * its default.
     */
    private fun parseShareMiniProgramData(value: Any?): PrizeLikeShareMiniProgramData {
        val payload = value.parseJsonValue().asMap() ?: return PrizeLikeShareMiniProgramData()
        return PrizeLikeShareMiniProgramData(
            userName = payload["id"].asString().ifBlank { payload["userName"].asString() },
            path = payload["path"].asString(),
            webpageUrl = payload["webUrl"].asString().ifBlank { payload["webpageUrl"].asString() },
            miniprogramType = payload["type"].asInt(payload["miniprogramType"].asInt()),
            withShareTicket = payload["withShareTicket"].asBoolean()
        )
    }

    private companion object {
        /**
         * Date-only pattern in the device locale, used by getDateOffset for defaults, picker
         * bounds and the 60-day limit.
         */
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        /**
         * Matches exactly 11 digits starting with 1, with a second digit from 3 to 9.
         */
        val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")
    }
}
