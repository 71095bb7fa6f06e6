/*
 * Holds the editable state of a prize-activity settings screen and sends its save, copy and delete
 * requests. applyPageParams loads an existing activity from navigation params into an immutable
 * PrizeSettingForm kept in Compose state, and every later edit goes through patchForm, which swaps
 * in a whole new form so observers recompose. The date picker and keyboard openers route their
 * callbacks back into that same patch path. Save runs validateForm first, while copy and delete
 * ask for confirmation in a modal. All three requests share the submitting flag, and on success
 * each fires an event before navigating back after a one-second pause.
 */
package cn.valrorio.shop.pages.shop.prize.setting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.DateTimePickerMode
import cn.valrorio.common.components.DateTimePickerOptions
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.KeyboardOptions
import cn.valrorio.common.components.KeyboardPanelType
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.isAfterDateTime
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.extractDataNode
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.parseJsonValue
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.responseCode
import cn.valrorio.shop.pages.shop.prize.prize.setPrizePageTabIndex

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString

internal class PrizeSettingPageState {

    private val logger = Logger("PrizeSettingPage")

    /**
     * Readable by the UI but replaced only inside this class; each edit assigns a new copy, so
     * Compose sees the change through this state.
     */
    var myForm by mutableStateOf(PrizeSettingForm())
        private set

    /**
     * Set for the duration of a save, copy or delete request; a second request started while it is
     * true returns at once without calling the server.
     */
    private var submitting by mutableStateOf(false)

    /**
     * Looks for the activity under "data", then "detail", then the params map itself, unwrapping
     * through extractDataNode; if the result is not a map, the raw params are used. Returns false
     * and leaves the form untouched when the id is not positive.
     */
    fun applyPageParams(params: Map<String, Any?>): Boolean {
        val source = asMap(extractDataNode(params["data"] ?: params["detail"] ?: params)) ?: params
        val id = asLong(source["id"])
        if (id <= 0L) return false

        // A blank or absent draw count becomes "1", so the times field never starts empty for an
        // existing activity.
        val prizeTimes = asString(source["prizeTimes"], "1").ifBlank { "1" }
        myForm = PrizeSettingForm(
            id = id,
            num = asString(source["num"]),
            prizeType = asInt(source["prizeType"], 1),
            prizeTimes = prizeTimes,
            endTime = asString(source["endTime"]),
            personType = asInt(source["personType"], -1),
            likeCount = asString(source["likeCount"]),
            phoneList = parsePhoneList(source["phoneList"]),
            remarks = asString(source["remarks"])
        )
        // Person type 2 means named phone numbers, so an empty list is seeded with one blank row
        // to give the editor an input.
        if (myForm.personType == 2 && myForm.phoneList.isEmpty()) {
            patchForm(PrizeSettingFormPatch(phoneList = listOf(PrizeSettingPhoneItem())))
        }
        return true
    }

    /**
     * Each null field in the patch keeps the current value, so a patch can set a field to an empty
     * string but never clear it to null. For example, a patch with only likeCount = "5" leaves the
     * other eight fields unchanged.
     */
    fun patchForm(patch: PrizeSettingFormPatch) {
        val current = myForm
        myForm = current.copy(
            id = patch.id ?: current.id,
            num = patch.num ?: current.num,
            prizeType = patch.prizeType ?: current.prizeType,
            prizeTimes = patch.prizeTimes ?: current.prizeTimes,
            endTime = patch.endTime ?: current.endTime,
            personType = patch.personType ?: current.personType,
            likeCount = patch.likeCount ?: current.likeCount,
            phoneList = patch.phoneList ?: current.phoneList,
            remarks = patch.remarks ?: current.remarks
        )
    }

    /**
     * Dashes become slashes, and everything from the second colon onward is dropped. So
     * "yyyy-MM-dd HH:mm:ss" text displays as "yyyy/MM/dd HH:mm", and a value with no colon is
     * returned with only the slashes changed.
     */
    fun getFollowDate(): String {
        if (myForm.endTime.isBlank()) return ""
        val value = myForm.endTime.replace("-", "/")
        val parts = value.split(":")
        return if (parts.size >= 2) "${parts[0]}:${parts[1]}" else value
    }

    fun getFollowDateDisplay(): String {
        // A blank date falls back to the placeholder label.
        return getFollowDate().ifBlank { "请选择" }
    }

    fun getRemarksHeight(): Int {
        return calculateRemarksHeight(myForm.remarks)
    }

    /**
     * The picker allows offsets 1 to 730 from getDateOffset, wider than the 60-day limit. That
     * limit is enforced only when onDateConfirm receives the picked value. With no end time set,
     * the picker opens at the start of offset 1.
     */
    fun openDatePicker(controller: DateTimePickerController, hideKeyboard: () -> Unit) {
        hideKeyboard()
        controller.open(
            DateTimePickerOptions(
                mode = DateTimePickerMode.YMDHM,
                value = myForm.endTime.ifBlank { "${getDateOffset(1)} 00:00:00" },
                start = "${getDateOffset(1)} 00:00:00",
                end = "${getDateOffset(730)} 23:59:59",
                format = "yyyy-MM-dd HH:mm",
                onConfirm = { onDateConfirm(it) }
            )
        )
    }

    /**
     * Both onChange and onConfirm patch the form, so the field follows each keypress. Every value
     * passes through digitsOnly with a limit of 3, matching maxlength.
     */
    fun openLikeCountKeyboard(keyboardController: KeyboardController, hideKeyboard: () -> Unit) {
        hideKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = myForm.likeCount,
                maxlength = 3,
                title = "点赞次数",
                showPoint = false,
                showX = false,
                onConfirm = { patchForm(PrizeSettingFormPatch(likeCount = digitsOnly(it, 3))) },
                onChange = { patchForm(PrizeSettingFormPatch(likeCount = digitsOnly(it, 3))) }
            )
        )
    }

    /**
     * Same wiring as the like-count keyboard, applied to the draw count.
     */
    fun openTimesKeyboard(keyboardController: KeyboardController, hideKeyboard: () -> Unit) {
        hideKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = myForm.prizeTimes,
                maxlength = 3,
                title = "抽奖次数",
                showPoint = false,
                showX = false,
                onConfirm = { patchForm(PrizeSettingFormPatch(prizeTimes = digitsOnly(it, 3))) },
                onChange = { patchForm(PrizeSettingFormPatch(prizeTimes = digitsOnly(it, 3))) }
            )
        )
    }

    /**
     * A blank normalized label is ignored. A time after the start of offset 60 is rejected with a
     * toast and leaves endTime unchanged.
     */
    fun onDateConfirm(result: PickerResult) {
        val picked = normalizePickedTime(result.label)
        if (picked.isBlank()) return
        if (isAfterDateTime(picked, "${getDateOffset(60)} 00:00:00")) {
            Uni.showToast("结束日期不能超过60天")
            return
        }
        patchForm(PrizeSettingFormPatch(endTime = picked))
    }

    fun onLikeCountChange(value: String) {
        patchForm(PrizeSettingFormPatch(likeCount = digitsOnly(value, 3)))
    }

    fun onPrizeTimesChange(value: String) {
        patchForm(PrizeSettingFormPatch(prizeTimes = digitsOnly(value, 3)))
    }

    /**
     * Switching to type 2 with no phones seeds one blank row. Switching away keeps the list, but
     * submitPhoneList sends an empty string unless the type is 2.
     */
    fun onTypeClick(type: Int) {
        val phoneList = if (type == 2 && myForm.phoneList.isEmpty()) listOf(PrizeSettingPhoneItem()) else myForm.phoneList
        patchForm(PrizeSettingFormPatch(personType = type, phoneList = phoneList))
    }

    /**
     * An index outside the list is ignored; the new text is limited to 11 characters by
     * digitsOnly.
     */
    fun onPhoneChange(index: Int, value: String) {
        val list = myForm.phoneList.toMutableList()
        if (index !in list.indices) return
        list[index] = list[index].copy(phone = digitsOnly(value, 11))
        patchForm(PrizeSettingFormPatch(phoneList = list))
    }

    /**
     * Only warns, and skips empty rows; the blocking check happens in validateForm.
     */
    fun onPhoneBlur(index: Int) {
        val item = myForm.phoneList.getOrNull(index) ?: return
        if (item.phone.isNotBlank() && !PHONE_REGEX.matches(item.phone)) {
            Uni.showToast("手机号码不正确")
        }
    }

    fun addPhoneItem() {
        patchForm(PrizeSettingFormPatch(phoneList = myForm.phoneList + PrizeSettingPhoneItem()))
    }

    /**
     * Index 0 is never removed, so the first row always survives deletions.
     */
    fun delPhoneItem(index: Int) {
        if (index <= 0 || index !in myForm.phoneList.indices) return
        patchForm(PrizeSettingFormPatch(phoneList = myForm.phoneList.filterIndexed { i, _ -> i != index }))
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns false. Type 3 needs
     * only endTime and likeCount and returns before the person checks. Type 2 needs both likeCount
     * and prizeTimes, and any other type needs prizeTimes.
     */
    fun validateForm(): Boolean {
        if (myForm.endTime.isBlank()) {
            Uni.showToast("请设置活动结束时间")
            return false
        }
        when {
            myForm.prizeType == 3 -> {
                if (myForm.likeCount.isBlank()) {
                    Uni.showToast("请设置点赞达标数")
                    return false
                }
                // Like activities need no draw settings
                return true
            }
            myForm.prizeType == 2 -> {
                if (myForm.likeCount.isBlank()) {
                    Uni.showToast("请设置点赞达标数")
                    return false
                }
                if (myForm.prizeTimes.isBlank()) {
                    Uni.showToast("请设置抽奖次数")
                    return false
                }
            }
            else -> {
                if (myForm.prizeTimes.isBlank()) {
                    Uni.showToast("请设置抽奖次数")
                    return false
                }
            }
        }
        // Only person types 1 and 2 are accepted; the -1 default from applyPageParams fails here.
        if (myForm.personType !in setOf(1, 2)) {
            Uni.showToast("请设置抽奖人")
            return false
        }
        // Every row must match PHONE_REGEX, so a blank extra row also blocks saving, even though
        // submitPhoneList would drop it.
        if (myForm.personType == 2 && (myForm.phoneList.isEmpty() || myForm.phoneList.any { !PHONE_REGEX.matches(it.phone) })) {
            Uni.showToast("请完善正确的抽奖人手机号")
            return false
        }
        return true
    }

    /**
     * The copy request is launched in the caller's scope only after the modal is confirmed.
     */
    fun onCopyClick(scope: CoroutineScope, onBackDelta: (Int) -> Unit) {
        showAlert(
            "是否复制新建一个相同的活动？",
            showCancel = true,
            confirmText = "复制新建",
            onConfirm = { scope.launch { confirmCopy(onBackDelta) } }
        )
    }

    fun onDeleteClick(scope: CoroutineScope, onBackDelta: (Int) -> Unit) {
        showAlert(
            "删除之后数据将无法恢复，是否确认${if (myForm.prizeType == 3) "删除点赞活动" else "删除抽奖活动"}？",
            showCancel = true,
            confirmText = "删除",
            onConfirm = { scope.launch { confirmDelete(onBackDelta) } }
        )
    }

    /**
     * Validation runs synchronously, so an invalid form never starts a coroutine.
     */
    fun onSaveClick(scope: CoroutineScope, onBack: () -> Unit) {
        if (!validateForm()) return
        scope.launch { confirmSave(onBack) }
    }

    /**
     * The user check comes before submitting is set, so that early return leaves the flag false.
     */
    private suspend fun confirmSave(onBack: () -> Unit) {
        if (submitting) return
        val userId = userService.user.userId
        if (userId <= 0L) {
            Uni.showToast("未获取到用户信息")
            return
        }
        submitting = true
        Uni.showLoading()
        try {
            val body = mapOf<String, Any?>(
                "userId" to userService.user.userId,
                "id" to myForm.id,
                "prizeTimes" to myForm.prizeTimes,
                "endTime" to myForm.endTime,
                "personType" to myForm.personType,
                "phoneList" to submitPhoneList(),
                "likeCount" to (myForm.likeCount.toIntOrNull() ?: 0),
                "remarks" to myForm.remarks
            )
            val res = httpManager.post<Map<String, Any?>>("v2/prize/wheel/upt", body)
            Uni.hideLoading()
            // A code other than 200 shows the server message, with a fixed fallback text.
            when (responseCode(res)) {
                200 -> {
                    EventUtil.fire("prize-records", mapOf("refresh" to true))
                    Uni.showSuccessToast("保存成功")
                    // The pause keeps the success toast visible before leaving; if the scope is
                    // cancelled during it, onBack is not called.
                    delay(1000)
                    onBack()
                }
                else -> showAlert(responseMsg(res, "保存失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[PrizeSettingPage] confirmSave failed", e.message)
            Uni.hideLoading()
            showAlert("网络异常，请稍后再试")
        } finally {
            submitting = false
        }
    }

    /**
     * Same flow as confirmSave. On success it fires the add event through emitPrizeAdd and goes
     * back two pages.
     */
    private suspend fun confirmCopy(onBackDelta: (Int) -> Unit) {
        if (submitting) return
        val userId = userService.user.userId
        if (userId <= 0L) {
            Uni.showToast("未获取到用户信息")
            return
        }
        submitting = true
        Uni.showLoading()
        try {
            val res = httpManager.post<Map<String, Any?>>("v2/prize/wheel/copy", mapOf("userId" to userService.user.userId, "id" to myForm.id))
            Uni.hideLoading()
            when (responseCode(res)) {
                200 -> {
                    emitPrizeAdd()
                    Uni.showSuccessToast("复制成功")
                    delay(1000)
                    onBackDelta(2)
                }
                else -> showAlert(responseMsg(res, "复制失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[PrizeSettingPage] confirmCopy failed", e.message)
            Uni.hideLoading()
            showAlert("网络异常，请稍后再试")
        } finally {
            submitting = false
        }
    }

    /**
     * Same flow as confirmCopy, but on success it fires the refresh event used after a save.
     */
    private suspend fun confirmDelete(onBackDelta: (Int) -> Unit) {
        if (submitting) return
        val userId = userService.user.userId
        if (userId <= 0L) {
            Uni.showToast("未获取到用户信息")
            return
        }
        submitting = true
        Uni.showLoading()
        try {
            val res = httpManager.post<Map<String, Any?>>("v2/prize/wheel/del", mapOf("userId" to userService.user.userId, "id" to myForm.id))
            Uni.hideLoading()
            when (responseCode(res)) {
                200 -> {
                    EventUtil.fire("prize-records", mapOf("refresh" to true))
                    Uni.showSuccessToast("删除成功")
                    delay(1000)
                    onBackDelta(2)
                }
                else -> showAlert(responseMsg(res, "删除失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[PrizeSettingPage] confirmDelete failed", e.message)
            Uni.hideLoading()
            showAlert("网络异常，请稍后再试")
        } finally {
            submitting = false
        }
    }

    /**
     * Phones are trimmed, empty entries dropped and the rest joined with commas. For example, rows
     * "x", " " and " y" give "x,y". Any type other than 2 sends an empty string.
     */
    private fun submitPhoneList(): String {
        if (myForm.personType != 2) return ""
        return myForm.phoneList.map { it.phone.trim() }.filter { it.isNotEmpty() }.joinToString(",")
    }

    /**
     * Maps the activity type to a tab index: 2 stays 2, 3 becomes 0 and any other value becomes 1.
     * The same index both sets the prize page tab and goes in the event payload.
     */
    private fun emitPrizeAdd() {
        val index = when (myForm.prizeType) {
            2 -> 2
            3 -> 0
            else -> 1
        }
        setPrizePageTabIndex(index)
        EventUtil.fire("prize-add", mapOf("index" to index))
    }

    /**
     * onConfirm runs only when the modal reports confirm; cancelling does nothing.
     */
    private fun showAlert(
        message: String,
        showCancel: Boolean = false,
        confirmText: String = "确定",
        cancelText: String = "取消",
        onConfirm: () -> Unit = {}
    ) {
        Uni.showModal(
            title = "提示",
            content = message,
            showCancel = showCancel,
            confirmText = confirmText,
            cancelText = cancelText,
            success = { result -> if (result.confirm) onConfirm() }
        )
    }

    /**
     * After parseJsonValue, a non-blank string is split on commas, so "x, ,y" yields two rows with
     * phones x and y. Otherwise each list element becomes a row: maps supply name and phone, and
     * other values are turned into a phone string, with empty ones skipped.
     */
    private fun parsePhoneList(value: Any?): List<PrizeSettingPhoneItem> {
        val anyValue = parseJsonValue(value)
        if (anyValue is String && anyValue.isNotBlank()) {
            return anyValue.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .map { PrizeSettingPhoneItem(phone = it) }
        }
        return asValueList(anyValue).mapNotNull { item ->
            val map = asMap(item)
            if (map != null) {
                PrizeSettingPhoneItem(
                    name = asString(map["name"]),
                    phone = asString(map["phone"])
                )
            } else {
                asString(item).takeIf { it.isNotEmpty() }?.let { PrizeSettingPhoneItem(phone = it) }
            }
        }
    }

    private companion object {
        /**
         * Eleven digits: a 1, then a digit from 3 to 9, then nine more digits.
         */
        val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")
    }
}
