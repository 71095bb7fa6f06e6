/*
 * Holds the editable state of a prize wheel form and drives its loading, editing, saving and
 * sharing. Loading refreshes the shop, fetches the owner's omit list, then fetches the saved wheel
 * and merges it into myForm, keeping fields the user has already edited. Edits go through
 * patchForm, so dirty flags and defaults stay consistent. Saving posts the form, and sharing needs
 * a saved wheel id before the share drawer is shown. Person and phone choices arrive from another
 * page through a keyed event, and the action buttons are hidden and restored around every
 * keyboard, picker and alert.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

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
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.asDouble
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.asValueList
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.extractDataNode
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.formatClean
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.isAfterDateTime
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.parseJsonValue
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.responseCode

/**
 * Callers supply the coroutine scope, the navigation callback and the keyboard, picker and drawer
 * controllers on each call, so the class holds only form data, flags and the last share payload.
 */
internal class PrizeDirectState {
    private val logger = Logger("PrizeDirect")
    /**
     * Event key shared by openLikeSetting, which passes it to the selection page, and by the bind,
     * consume and unbind methods that receive the chosen persons and phones.
     */
    private val personPhoneEventKeyPrefix = "prize.direct.personPhone.select"
    // Incremented per wheel request so that stale responses are dropped
    private var latestWheelRequestId = 0
    // Fields edited by the user after the first load keep their value when the wheel is reloaded
    private var initialDataLoaded = false
    /**
     * The dirty flags are read only by getWheel's merge, and markFormPatchDirty sets them only
     * once initialDataLoaded is true.
     */
    private var isPersonPhoneDirty = false
    private var isPrizeTimesDirty = false
    private var isEndTimeDirty = false
    private var isSettingListDirty = false
    private var isRemarksDirty = false
    /**
     * Last parsed share response; every drawer action reads it, so it must be set before
     * openShareDrawer runs.
     */
    private var currentSharePayload by mutableStateOf(
        PrizeDirectSharePayload()
    )

    /**
     * Shop ids from the owner's omit list, filled by getOmits and tested by isOmit.
     */
    var omits by mutableStateOf(listOf<Long>())
        private set
    var shop by mutableStateOf<Shop?>(null)
        private set
    var shopId by mutableStateOf(0L)
        private set
    /**
     * All form edits replace this whole object through patchForm or getWheel, so observers always
     * see a complete copy.
     */
    var myForm by mutableStateOf(
        PrizeDirectForm()
    )
        private set
    /**
     * Counter raised after a wheel reload and after each setting item edit, and never reset.
     */
    var formDataVersion by mutableStateOf(0)
        private set

    /**
     * False whenever the shop id is 0 or less, even if the omit list holds such a value.
     */
    fun isOmit(): Boolean = shopId > 0L && omits.contains(shopId)

    /**
     * Turns end time text in the form yyyy-MM-dd HH:mm:ss into yyyy/MM/dd HH:mm by replacing
     * dashes and keeping only the text before the second colon.
     */
    fun getFollowDate(): String {
        if (myForm.endTime.isEmpty()) {
            return ""
        }
        val formatted = myForm.endTime.replace("-", "/")
        // A value without two colons is returned with only its dashes replaced.
        val parts = formatted.split(":")
        return if (parts.size >= 2) "${parts[0]}:${parts[1]}" else formatted
    }

    /**
     * Sums each item's rate as parsed by asDouble; for example, rates 30, 40 and 30 give 100.0.
     */
    fun getRateTotal(): Double = myForm.settingList.sumOf { it.attributeRate.asDouble() }

    fun getRateText(): String = getRateTotal().formatClean()

    /**
     * Other screens listen for this event; every keyboard, picker and alert opened here calls it
     * with false and later with true.
     */
    fun setActionButtonsVisible(visible: Boolean) {
        EventUtil.fire(
            "prize-action-buttons-visible",
            mapOf("visible" to visible)
        )
    }

    /**
     * Restores the action buttons in case this screen goes away while a keyboard or alert had
     * hidden them.
     */
    fun dispose() {
        setActionButtonsVisible(true)
    }

    /**
     * Pending person and phone selections are applied before and after loading, and getData does
     * the same, so a selection posted while the network calls run is not lost.
     */
    suspend fun initData() {
        consumePendingPersonPhoneSelection()
        // Gives the form a default end time before any network call, so it has one even if loading
        // fails.
        ensureDefaultEndTime()
        getData()
        consumePendingPersonPhoneSelection()
    }

    /**
     * Order matters: loadBaseData sets shop and shopId, which getOmits needs for the owner id and
     * getWheel needs for its request.
     */
    suspend fun getData() {
        consumePendingPersonPhoneSelection()
        loadBaseData()
        getOmits()
        getWheel()
        // Repeated after getWheel because getWheel returns early on a missing user or shop, a
        // stale reply, a non-200 code or an exception, and then the defaults would not be applied.
        ensureDefaultEndTime()
        ensureDefaultSettingList()
        consumePendingPersonPhoneSelection()
    }

    /**
     * Null fields in the patch keep their current values, so a patch changes only what it names.
     */
    fun patchForm(
        patch: PrizeDirectFormPatch,
        markDirty: Boolean = true,
    ) {
        // Loads, defaults and event selections pass false so that they do not count as user edits.
        if (markDirty) {
            markFormPatchDirty(patch)
        }
        myForm = myForm.copy(
            id = patch.id ?: myForm.id,
            num = patch.num ?: myForm.num,
            prizeType = patch.prizeType ?: myForm.prizeType,
            prizeTimes = patch.prizeTimes ?: myForm.prizeTimes,
            personType = patch.personType ?: myForm.personType,
            phoneList = patch.phoneList ?: myForm.phoneList,
            endTime = patch.endTime ?: myForm.endTime,
            settingList = patch.settingList ?: myForm.settingList,
            remarks = patch.remarks ?: myForm.remarks,
        )
    }

    /**
     * An index outside the list is ignored, and null fields in the patch keep the item's current
     * values.
     */
    fun patchSettingItem(index: Int, patch: PrizeDirectSettingItemPatch) {
        if (index !in myForm.settingList.indices) {
            return
        }
        val settingList = myForm.settingList.mapIndexed { itemIndex, item ->
            if (itemIndex == index) {
                item.copy(
                    attributeName = patch.attributeName ?: item.attributeName,
                    attributeValue = patch.attributeValue ?: item.attributeValue,
                    attributeRate = patch.attributeRate ?: item.attributeRate,
                )
            } else {
                item
            }
        }
        // Goes through patchForm with the default markDirty, so after the first load any item edit
        // marks the whole setting list dirty.
        patchForm(
            PrizeDirectFormPatch(settingList = settingList),
        )
        formDataVersion += 1
    }

    /**
     * The current phones, the person type and the event key are passed to the selection page,
     * which sends its result back under that key.
     */
    fun openLikeSetting(
        onNavigate: (String, Map<String, Any?>?) -> Unit,
        hideKeyboard: () -> Unit,
    ) {
        hideKeyboard()
        onNavigate(
            "pages/shop/prize/like_person/like_person",
            mapOf(
                "phoneList" to myForm.phoneList.map { mapOf("phone" to it.phone, "name" to it.name) },
                "personType" to myForm.personType,
                "event" to personPhoneEventKeyPrefix,
            ),
        )
    }

    /**
     * The keyboard allows up to three characters and stores each keystroke at once; onInput
     * returns the value unchanged, so every input is accepted.
     */
    fun openTimesKeyboard(
        keyboardController: KeyboardController,
        hideKeyboard: () -> Unit,
    ) {
        hideKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = myForm.prizeTimes,
                maxlength = 3,
                maskClick = false,
                placeholder = "\u62bd\u5956\u6b21\u6570",
                onInput = { value ->
                    patchForm(PrizeDirectFormPatch(prizeTimes = value))
                    value
                },
                onShowOrHide = { setActionButtonsVisible(!it) },
                onConfirm = { value ->
                    patchForm(PrizeDirectFormPatch(prizeTimes = value))
                },
            ),
        )
    }

    /**
     * An index outside the list opens nothing, so rateInput and rateConfirm always get a valid
     * index from here.
     */
    fun openRateKeyboard(
        index: Int,
        keyboardController: KeyboardController,
        hideKeyboard: () -> Unit,
    ) {
        if (index !in myForm.settingList.indices) {
            return
        }
        hideKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = myForm.settingList[index].attributeRate,
                maxlength = 4,
                maskClick = false,
                placeholder = getRateTip(index),
                onInput = { value -> rateInput(value, index) },
                onShowOrHide = { setActionButtonsVisible(!it) },
                onClose = { value -> rateConfirm(value, index) },
                onConfirm = { value ->
                    rateConfirm(value, index)
                },
            ),
        )
    }

    /**
     * Offered dates run from tomorrow at 00:00:00 up to 730 days ahead, but onDateConfirm rejects
     * anything after 60 days ahead.
     */
    fun openDatePicker(
        dateTimePickerController: DateTimePickerController,
        hideKeyboard: () -> Unit,
    ) {
        hideKeyboard()
        // Buttons are hidden here instead of through onShowOrHide, and both confirm and cancel
        // restore them.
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
     * Checks run in a fixed order, and the first failing one shows its own alert and stops: shop
     * loaded, shop not omitted, share permission, real-name status, then a final confirmation.
     */
    fun handleShare(
        scope: CoroutineScope,
        drawerController: ShareDrawerController,
        onNavigate: (String, Map<String, Any?>?) -> Unit,
    ) {
        // A null shop means loadBaseData has not finished or returned nothing.
        val currentShop = shop ?: run {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u5e97\u94fa\u4fe1\u606f")
            return
        }
        if (isOmit()) {
            // The owner gets a settings link and anyone else gets a call to the owner, so the
            // confirm label and the action both depend on this comparison.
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
        // On confirm this opens the identity card page with an empty parameter map.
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
                    shareWheel(scope, drawerController)
                }
            },
        )
    }

    /**
     * Saves first so the preview shows the saved wheel. onBack reads myForm.id when it runs, which
     * is after handleSubmit has stored the id from the server.
     */
    fun preview(
        scope: CoroutineScope,
        onNavigate: (String, Map<String, Any?>?) -> Unit,
    ) {
        scope.launch {
            // With no afterConfirm, handleSubmit shows a success toast and waits one second before
            // calling onBack.
            handleSubmit(
                onBack = {
                    onNavigate(
                        "pages/common/webpage/webpage",
                        mapOf(
                            "url" to "https://h5.prize-share.example/app-h5/prize/wheel?mode=tmp&id=${myForm.id}&phone=${userService.user.phone}&type=1",
                        ),
                    )
                },
            )
        }
    }

    /**
     * Returns true only when the server replies with code 200. afterConfirm, when given, replaces
     * the success toast, the delay and onBack.
     */
    suspend fun handleSubmit(
        afterConfirm: (() -> Unit)? = null,
        onSaved: () -> Unit = {},
        onBack: (() -> Unit)? = null,
    ): Boolean {
        if (!validateForm()) {
            return false
        }
        // A user id or shop id of 0 or less means loading did not complete, so nothing is posted.
        if (userService.user.userId <= 0L || shopId <= 0L) {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u5e97\u94fa\u4fe1\u606f")
            return false
        }
        Uni.showLoading()
        return try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "v2/prize/wheel/add",
                data = mapOf(
                    "id" to myForm.id,
                    "prizeType" to myForm.prizeType,
                    "settingList" to myForm.settingList.toJsonString(),
                    "prizeTimes" to myForm.prizeTimes,
                    "endTime" to myForm.endTime,
                    "personType" to myForm.personType,
                    "phoneList" to submitPhoneList(),
                    "likeCount" to 0,
                    "remarks" to myForm.remarks,
                    "userId" to userService.user.userId,
                    "shopId" to shopId,
                ),
            )
            // Hidden before the code check so that the error alert is not covered by the loading
            // overlay; the catch block hides it for failures thrown by the post.
            Uni.hideLoading()
            if (response.responseCode() != 200) {
                showAlert(response["msg"].asString("\u4fdd\u5b58\u5931\u8d25"))
                return false
            }
            // A new wheel gets its id here; if data has no id, asLong falls back to the current
            // id.
            val wheel = response["data"].extractDataNode().asMap()
            if (wheel != null) {
                patchForm(
                    PrizeDirectFormPatch(
                        id = wheel["id"].asLong(myForm.id),
                    ),
                    markDirty = false,
                )
            }
            // Clears every dirty flag and initialDataLoaded, so edits are not tracked again until
            // getWheel next completes.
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
            logger.error("[PrizeDirect] handleSubmit failed", exception.message)
            Uni.hideLoading()
            // A tab left (its scope cancelled) while saving or sharing is no network failure: nothing is told.
            if (exception is CancellationException) throw exception
            showAlert("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            false
        }
    }

    /**
     * Returns the subscription id that unbindPersonPhoneCallback needs later.
     */
    fun bindPersonPhoneCallback(): String = EventUtil.on(personPhoneEventKeyPrefix) { data ->
        applyPersonPhonePayload(data)
    }

    /**
     * Reads a selection that was fired while no callback was bound; it uses the same apply path as
     * the live callback.
     */
    fun consumePendingPersonPhoneSelection() {
        EventUtil.consumeSticky(personPhoneEventKeyPrefix)?.let(::applyPersonPhonePayload)
    }

    fun unbindPersonPhoneCallback(subscriptionId: String) {
        EventUtil.off(personPhoneEventKeyPrefix, subscriptionId)
    }

    /**
     * Input that is not a map is ignored. A missing personType keeps the current one, but the
     * phone list is always replaced by what parses, which may be empty.
     */
    private fun applyPersonPhonePayload(data: Any?) {
        val payloadMap = asMap(data) ?: return
        applyPersonPhoneSelection(
            personType = payloadMap["personType"].asInt(myForm.personType),
            phoneList = parsePhoneList(payloadMap["phoneList"]),
        )
    }

    private fun applyPersonPhoneSelection(personType: Int, phoneList: List<PrizeDirectPhoneItem>) {
        // Set directly, skipping the initialDataLoaded check in markFormPatchDirty, so a selection
        // made before the first load still survives the merge in getWheel.
        isPersonPhoneDirty = true
        patchForm(
            PrizeDirectFormPatch(
                personType = personType,
                phoneList = phoneList,
            ),
            markDirty = false,
        )
    }

    private suspend fun loadBaseData() {
        val latestShop = shopService.refreshCurrentShopSharePrize()
        shop = latestShop
        // A missing shop or store id leaves shopId at 0, which makes handleSubmit, getWheel and
        // isOmit treat the shop as unknown.
        shopId = latestShop?.storeId?.toLong() ?: 0L
    }

    /**
     * Edits made before the first wheel load are not tracked, so getWheel may overwrite them;
     * person and phone events are the exception.
     */
    private fun markFormPatchDirty(patch: PrizeDirectFormPatch) {
        if (!initialDataLoaded) {
            return
        }
        // personType and phoneList share one flag, so getWheel keeps or replaces them together.
        if (patch.personType != null || patch.phoneList != null) {
            isPersonPhoneDirty = true
        }
        if (patch.prizeTimes != null) {
            isPrizeTimesDirty = true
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

    private fun resetFormDirtyState() {
        isPersonPhoneDirty = false
        isPrizeTimesDirty = false
        isEndTimeDirty = false
        isSettingListDirty = false
        isRemarksDirty = false
        initialDataLoaded = false
    }

    /**
     * Without an owner id the list is cleared; a non-200 reply or an exception keeps the previous
     * list.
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
            // Entries that asLong reads as 0 or less are dropped.
            omits = response["data"].extractDataNode().asValueList()
                .mapNotNull { item -> item.asLong().takeIf { it > 0L } }
        } catch (exception: Exception) {
            logger.error("[PrizeDirect] getOmits failed", exception.message)
        }
    }

    /**
     * Builds a new form from the server and, field by field, keeps the user's value where that
     * field is dirty.
     */
    private suspend fun getWheel() {
        if (userService.user.userId <= 0L || shopId <= 0L) {
            return
        }
        // Taken before the request, so if a newer call starts while this one waits, the ids differ
        // when the reply arrives.
        val requestId = ++latestWheelRequestId
        try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "v2/prize/wheel/get",
                data = mapOf(
                    "userId" to userService.user.userId,
                    "shopId" to shopId,
                    "type" to 1L,
                ),
                guardOptions = HttpRequestGuardOptions(),
            )
            // A stale reply is dropped without touching the form, so an older response cannot
            // overwrite a newer one.
            if (requestId != latestWheelRequestId) {
                return
            }
            if (response.responseCode() != 200) {
                return
            }
            // A data node that is not a map leaves the form and initialDataLoaded unchanged.
            val data = response["data"].extractDataNode().asMap() ?: return
            val settingList = parseSettingList(data["settingList"])
            val phoneList = parsePhoneList(data["phoneList"])
            val currentForm = myForm
            // The server value defaults to 1 when missing.
            val personType = if (isPersonPhoneDirty) currentForm.personType else data["personType"].asInt(1)
            // id and num always come from the server, and prizeType is always set to 1, whatever
            // the current form holds.
            myForm = PrizeDirectForm(
                id = data["id"].asLong(),
                num = data["num"].asString(),
                prizeTimes = if (isPrizeTimesDirty) {
                    currentForm.prizeTimes
                } else {
                    // A missing or blank count becomes "1".
                    data["prizeTimes"].asString("1").ifBlank { "1" }
                },
                personType = personType,
                phoneList = if (isPersonPhoneDirty) currentForm.phoneList else phoneList,
                endTime = if (isEndTimeDirty) currentForm.endTime else data["endTime"].asString(),
                settingList = if (isSettingListDirty) {
                    currentForm.settingList
                } else {
                    // A server wheel with no settings gets the default setting list.
                    settingList.ifEmpty { defaultPrizeDirectSettingList() }
                },
                remarks = if (isRemarksDirty) currentForm.remarks else data["remarks"].asString(),
                prizeType = 1,
            )
            formDataVersion += 1
            // From here on, patches made with markDirty true set the dirty flags.
            initialDataLoaded = true
            ensureDefaultEndTime()
            ensureDefaultSettingList()
        } catch (exception: Exception) {
            // Errors from a superseded request are not logged.
            if (requestId != latestWheelRequestId) {
                return
            }
            logger.error("[PrizeDirect] getWheel failed", exception.message)
        }
    }

    /**
     * Only an empty end time is filled, and markDirty is false, so the default never counts as a
     * user edit.
     */
    private fun ensureDefaultEndTime() {
        if (myForm.endTime.isEmpty()) {
            patchForm(
                PrizeDirectFormPatch(endTime = getDefaultEndTime()),
                markDirty = false,
            )
        }
    }

    private fun ensureDefaultSettingList() {
        if (myForm.settingList.isEmpty()) {
            patchForm(
                PrizeDirectFormPatch(settingList = defaultPrizeDirectSettingList()),
                markDirty = false,
            )
        }
    }

    /**
     * Ten days from today at midnight, in yyyy-MM-dd 00:00:00 form.
     */
    private fun getDefaultEndTime(): String = getDateOffset(10) + " 00:00:00"

    /**
     * Adds the given number of days to the device's current date and formats it as yyyy-MM-dd with
     * no time part.
     */
    private fun getDateOffset(days: Int): String {
        val calendar = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, days)
        }
        return DATE_FORMAT.format(calendar.time)
    }

    /**
     * The picker yields minutes only, so a value like yyyy-MM-dd HH:mm gets ":00" added to match
     * the seconds format used elsewhere; any other shape passes through unchanged.
     */
    private fun normalizePickedTime(value: String): String {
        val regex = Regex("""^\d{4}-\d{2}-\d{2}\s\d{2}:\d{2}$""")
        return if (regex.matches(value)) "$value:00" else value
    }

    private fun onDateConfirm(value: String) {
        val normalized = normalizePickedTime(value)
        // The limit is midnight 60 days ahead, so even 00:01 on that day is rejected with a toast
        // and the end time is kept.
        if (isAfterDateTime(normalized, getDateOffset(60) + " 00:00:00")) {
            Uni.showToast("\u7ed3\u675f\u65e5\u671f\u4e0d\u80fd\u8d85\u8fc760\u5929")
            return
        }
        patchForm(
            PrizeDirectFormPatch(endTime = normalized),
        )
    }

    /**
     * Uses the item's name when it has one. Otherwise it takes a label from the eight-entry list
     * by index, and past the eighth item it uses index plus one as digits, so index 9 gives 10.
     */
    private fun getRateTip(index: Int): String {
        myForm.settingList.getOrNull(index)?.takeIf { it.attributeName.isNotEmpty() }?.let { item ->
            return "${item.attributeName}\u4e2d\u5956\u6982\u7387"
        }
        val labels = listOf("\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b")
        val label = labels.getOrNull(index) ?: (index + 1).toString()
        return "\u5956\u54c1${label}\u4e2d\u5956\u6982\u7387"
    }

    /**
     * Rejects a value over 100 for one item, or one that pushes the total of all rates over 100.
     * For example, with rates 30, 40 and 30, typing 50 into the first gives 50 + 40 + 30 = 120, so
     * the previous value is returned and nothing is stored.
     */
    private fun rateInput(value: String, index: Int): String {
        val prevValue = myForm.settingList.getOrNull(index)?.attributeRate ?: ""
        val num = value.asDouble()
        if (num > 100.0) {
            Uni.showToast("\u5355\u4e2a\u5956\u54c1\u4e2d\u5956\u6982\u7387\u4e0d\u80fd\u8d85\u8fc7100%")
            return prevValue
        }
        val updatedList = myForm.settingList.mapIndexed { itemIndex, item ->
            if (itemIndex == index) num else item.attributeRate.asDouble()
        }
        if (updatedList.sum() > 100.0) {
            Uni.showToast("\u5956\u54c1\u603b\u4e2d\u5956\u6982\u7387\u4e0d\u80fd\u8d85\u8fc7100%")
            return prevValue
        }
        // The raw text is stored, not the parsed number, so partial input keeps its exact form.
        patchSettingItem(index, PrizeDirectSettingItemPatch(attributeRate = value))
        return value
    }

    /**
     * Runs on both close and confirm: any value that asDouble reads as zero is stored as the plain
     * string "0", and other values are left as rateInput stored them.
     */
    private fun rateConfirm(value: String, index: Int) {
        if (value.asDouble() == 0.0) {
            patchSettingItem(index, PrizeDirectSettingItemPatch(attributeRate = "0"))
        }
    }

    private fun validateForm(): Boolean {
        // A personType of -1 means no one has been chosen to draw yet.
        if (myForm.personType == -1) {
            Uni.showToast("\u8bf7\u8bbe\u7f6e\u62bd\u5956\u4eba")
            return false
        }
        // Only type 2 checks phones, and each one must match PHONE_REGEX.
        if (myForm.personType == 2) {
            val invalidPhone = myForm.phoneList.any { item ->
                item.phone.isEmpty() || !PHONE_REGEX.matches(item.phone)
            }
            if (invalidPhone) {
                Uni.showToast("\u62bd\u5956\u4eba\u624b\u673a\u53f7\u4e0d\u6b63\u786e")
                return false
            }
        }
        if (myForm.prizeTimes.trim().isEmpty()) {
            Uni.showToast("\u8bf7\u586b\u5199\u62bd\u5956\u6b21\u6570")
            return false
        }
        if (myForm.settingList.any { it.attributeValue.trim().isEmpty() }) {
            Uni.showToast("\u8bf7\u586b\u5199\u5956\u54c1\u540d\u79f0")
            return false
        }
        // Needs a total of 100 within 0.0001 to allow for floating-point error; for example, three
        // rates of 33.33 sum to 99.99 and fail.
        if (abs(getRateTotal() - 100.0) > 0.0001) {
            Uni.showToast("\u4e2d\u5956\u6982\u7387\u603b\u548c\u9700\u7b49\u4e8e100%")
            return false
        }
        return true
    }

    /**
     * Phones are sent as one comma-joined string, and only for personType 2; every other case
     * sends an empty string.
     */
    private fun submitPhoneList(): String {
        return if (myForm.personType == 2 && myForm.phoneList.isNotEmpty()) {
            myForm.phoneList.joinToString(",") { it.phone }
        } else {
            ""
        }
    }

    /**
     * Hides the action buttons while the modal is open and restores them on either button before
     * running onConfirm.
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
     * Needs the owner's user id as the navigation target; without one it shows a toast instead.
     */
    private fun goSmsOmit(onNavigate: (String, Map<String, Any?>?) -> Unit) {
        val target = shop?.owner?.userId?.toLong() ?: 0L
        if (target <= 0L) {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u521b\u5efa\u4eba\u4fe1\u606f")
            return
        }
        onNavigate("pages/payment/sms/omit", mapOf("target" to target))
    }

    private fun callOwner() {
        val phone = shop?.owner?.phone.orEmpty()
        if (phone.isEmpty()) {
            Uni.showToast("\u672a\u83b7\u53d6\u5230\u521b\u5efa\u4eba\u624b\u673a\u53f7")
            return
        }
        Uni.makePhoneCall(phone)
    }

    /**
     * Real-name status is a match of the identity status text against one fixed string.
     */
    private fun isRealNamed(): Boolean = userService.user.identity.status == "\u5df2\u5b9e\u540d"

    /**
     * Needs a saved wheel id, so handleSubmit must have succeeded first; otherwise this returns
     * with no message.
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
            // Tells other screens to refresh their records before the drawer opens.
            EventUtil.fire("prize-records", mapOf("refresh" to true))
            delay(500)
            // Replaces the previous payload, so all drawer actions use this response.
            currentSharePayload = parseSharePayload(response["data"])
            openShareDrawer(scope, drawerController)
        } catch (exception: Exception) {
            logger.error("[PrizeDirect] shareWheel failed", exception.message)
            // Cancellation is rethrown here too, so leaving the screen during sharing shows no
            // network alert.
            if (exception is CancellationException) throw exception
            showAlert("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * Each item's disabled flag uses the same conditions its action checks, so a disabled item
     * would fail anyway. The mini program item needs a userName and either a webpage url or the
     * link.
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
     * shareType 0 sends a mini program card; any other value shares the link as a web page, which
     * needs a non-blank href.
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
        // weChatService reports failure through its return value, so only that gives the failure
        // toast.
        if (!shared) {
            Uni.showFailToast("\u5206\u4eab\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * Returns false without calling the service when userName is blank or when no url is found;
     * the mini program's own webpage url is used before the payload link.
     */
    private suspend fun shareWechatMiniProgram(payload: PrizeDirectSharePayload): Boolean {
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
     * Goes through systemShareService instead of weChatService, and any exception is logged and
     * shown as a toast.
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
            logger.error("[PrizeDirect] shareWxWork failed", exception.message)
            Uni.showFailToast("\u5206\u4eab\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * The link is trimmed before it is copied, and clipboard failures are logged and shown as a
     * toast.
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
            logger.error("[PrizeDirect] copyShareLink failed", exception.message)
            Uni.showFailToast("\u590d\u5236\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }

    /**
     * Mini program shares prefer mpImageUrl, then imageUrl; web shares prefer imageUrl, then
     * mpImageUrl. When both are blank, mpImageUrl is returned.
     */
    private fun resolveWechatThumb(payload: PrizeDirectSharePayload, miniProgramShare: Boolean): String {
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
     * Accepts a comma-separated string or a list of maps or plain strings. For example, the string
     * "x, y,,z" gives three items, x, y and z, with the blank part dropped.
     */
    private fun parsePhoneList(value: Any?): List<PrizeDirectPhoneItem> {
        val parsed = value.parseJsonValue()
        if (parsed is String && parsed.isNotBlank()) {
            return parsed
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { PrizeDirectPhoneItem(phone = it) }
        }
        // A list item that is neither a map nor a non-empty string is dropped; a map item is kept
        // even when its phone is empty.
        return parsed.asValueList().mapNotNull { item ->
            asMap(item)?.let {
                PrizeDirectPhoneItem(
                    phone = it["phone"].asString(),
                    name = it["name"].asString(),
                )
            } ?: item.asString().takeIf { phone -> phone.isNotEmpty() }?.let {
                PrizeDirectPhoneItem(phone = it)
            }
        }
    }

    /**
     * Entries that are not maps are dropped, and missing fields become whatever asString returns
     * for null.
     */
    private fun parseSettingList(value: Any?): List<PrizeDirectSettingItem> = value.asValueList().mapNotNull { item ->
        asMap(item)?.let {
            PrizeDirectSettingItem(
                attributeName = it["attributeName"].asString(),
                attributeValue = it["attributeValue"].asString(),
                attributeRate = it["attributeRate"].asString(),
            )
        }
    }

    /**
     * A plain string reply is taken as the link itself, and a reply that is neither a string nor a
     * map gives an empty payload with every drawer item disabled.
     */
    private fun parseSharePayload(value: Any?): PrizeDirectSharePayload {
        val parsed = value.extractDataNode()
        if (parsed is String) {
            return PrizeDirectSharePayload(href = parsed)
        }
        val map = asMap(parsed) ?: return PrizeDirectSharePayload()
        // Each field tries its keys in order and takes the first non-blank one; href, for example,
        // falls from href to url, shareUrl, link, then webUrl.
        return PrizeDirectSharePayload(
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
     * "id" wins over "userName" and "webUrl" over "webpageUrl"; "type" is read with the
     * "miniprogramType" value as its default.
     */
    private fun parseShareMiniProgramData(value: Any?): PrizeDirectShareMiniProgramData {
        val source = value.parseJsonValue().asMap() ?: return PrizeDirectShareMiniProgramData()
        return PrizeDirectShareMiniProgramData(
            userName = source["id"].asString().ifBlank { source["userName"].asString() },
            path = source["path"].asString(),
            webpageUrl = source["webUrl"].asString().ifBlank { source["webpageUrl"].asString() },
            miniprogramType = source["type"].asInt(source["miniprogramType"].asInt()),
            withShareTicket = source["withShareTicket"].asBoolean(),
        )
    }

    private companion object {
        /**
         * One formatter shared by all instances, used only by getDateOffset for dates without a
         * time part.
         */
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        /**
         * Matches exactly eleven digits: a 1, then a digit from 3 to 9, then nine more digits.
         */
        val PHONE_REGEX = Regex("""^1[3-9][0-9]{9}$""")
    }
}
