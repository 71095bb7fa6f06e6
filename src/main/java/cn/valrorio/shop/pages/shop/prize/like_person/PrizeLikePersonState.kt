/*
 * Drives a page that picks a person type and, for type 2, edits a list of phone entries, exposing
 * eventId, personType and phoneList as Compose state. initPage must run first: it rejects a
 * missing payload or blank event, and both it and onTypeClick keep at least one empty entry when
 * the type is 2. Edits replace phoneList with new lists instead of mutating it, so Compose sees
 * each change. onConfirm sends the result as a sticky event keyed by eventId and then closes the
 * page through onBack.
 */
package cn.valrorio.shop.pages.shop.prize.like_person

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

class PrizeLikePersonState {
    private companion object {
        val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")
    }

    private val logger = Logger("PrizeLikePerson")

    var eventId by mutableStateOf("")
        private set
    var personType by mutableStateOf(2)
        private set
    var phoneList by mutableStateOf(listOf(PrizePhoneItem()))
        private set

    fun initPage(params: Map<String, Any?>): Boolean {
        return try {
            val payload = parseInitData(params["data"] ?: params) ?: return false
            if (payload.event.isBlank()) return false

            eventId = payload.event
            // A value of -1 is treated as unset and falls back to type 2.
            personType = if (payload.personType == -1) 2 else payload.personType
            phoneList = payload.phoneList
            if (personType == 2 && phoneList.isEmpty()) {
                phoneList = listOf(PrizePhoneItem())
            }

            true
        } catch (e: Exception) {
            logger.error("[PrizeLikePerson] applyPageParams failed", e.message)
            false
        }
    }

    fun onTypeClick(type: Int, hideKeyboard: () -> Unit) {
        hideKeyboard()
        personType = type
        if (personType == 2 && phoneList.isEmpty()) {
            phoneList = listOf(PrizePhoneItem())
        }
    }

    fun onPhoneChange(index: Int, value: String) {
        if (index !in phoneList.indices) return
        // Strips non-digits and caps the result at 11, so input "138 0013 8000 1" becomes
        // "13800138000".
        val digits = value.filter { it.isDigit() }.take(11)
        phoneList = phoneList.mapIndexed { currentIndex, item ->
            if (currentIndex == index) item.copy(phone = digits) else item
        }
    }

    fun phoneItemBlur(index: Int) {
        val phone = phoneList.getOrNull(index)?.phone.orEmpty()

        if (phone.isEmpty()) return

        // Partial numbers stay silent while typing; only a full 11-digit value that fails
        // PHONE_REGEX, such as one starting with 12, shows a toast.
        when {
            phone.length < 11 -> Unit
            !isValidPhone(phone) -> Uni.showToast("请输入正确的客户手机号")
        }
    }

    fun handleAdd(hideKeyboard: () -> Unit) {
        hideKeyboard()

        phoneList = phoneList + PrizePhoneItem()
    }

    fun handleDel(index: Int, hideKeyboard: () -> Unit) {
        hideKeyboard()

        // The first entry can never be removed.
        if (index <= 0 || index !in phoneList.indices) return

        phoneList = phoneList.filterIndexed { currentIndex, _ -> currentIndex != index }
    }

    fun onConfirm(
        onBack: () -> Unit,
    ) {
        // Type 1 skips phone validation and always emits an empty phone list.
        if (personType == 1) {
            emitResult(
                mapOf<String, Any>(
                    "personType" to personType,
                    "phoneList" to emptyList<Map<String, String>>(),
                ),
            )
            onBack()
            return
        }

        // Any invalid entry stops here and leaves the page open.
        if (!allPast()) return

        val changedData = phoneList.map { item ->
            mapOf(
                "phone" to item.phone,
                "name" to item.name,
            )
        }
        emitResult(
            mapOf<String, Any>(
                "personType" to personType,
                "phoneList" to changedData,
            ),
        )

        // The result is emitted only after every phone passes validation, then the page closes.
        onBack()
    }

    /**
     * Fails on an empty list without a toast; otherwise every entry must match PHONE_REGEX, so a
     * blank extra row blocks confirming.
     */
    private fun allPast(): Boolean {
        if (phoneList.isEmpty()) return false
        if (phoneList.any { !isValidPhone(it.phone) }) {
            Uni.showToast("请填写正确的手机号")
            return false
        }
        return true
    }

    private fun emitResult(payload: Map<String, Any>) {
        // With a blank eventId nothing is sent, yet onConfirm still calls onBack.
        if (eventId.isBlank()) return
        EventUtil.fireSticky(eventId, payload)
    }

    private fun isValidPhone(phone: String): Boolean = phone.matches(PHONE_REGEX)
}
