/*
 * Holds the Compose state for a shop's prize and SMS settings panel. It loads the current shop,
 * the owner's SMS count and a list of omitted shop ids, then turns taps into toasts, modal dialogs
 * or calls to a caller-supplied onNavigate callback. getData must run before the handlers, since
 * they read shop, shopId and omits. Each load failure is logged and leaves the previous value in
 * place, while cancellation is rethrown.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException

internal class PrizeSettingState {
    private val logger = Logger("PrizeSetting")

    /**
     * Set only by loadCount; it keeps its old value when the response code is not 200 or the
     * request throws.
     */
    var count by mutableStateOf(0)
        private set
    var omits by mutableStateOf(listOf<Long>())
        private set

    /**
     * Stays null until loadBaseData runs; a shopId of 0 means no shop id, which keeps isOmitShop
     * false.
     */
    private var shop by mutableStateOf<Shop?>(null)
    private var shopId by mutableStateOf(0L)

    val canManageRole: Boolean
        get() {
            val role = shop?.storeRole.orEmpty()
            return role == "管理员" || role == "管理者"
        }

    val isOmitShop: Boolean
        get() = shopId > 0L && omits.contains(shopId)

    val isRealNamed: Boolean
        get() = userService.getUser().identity.status == "已实名"

    /**
     * loadBaseData must finish first, because both later loads read the owner id from the shop it
     * sets.
     */
    suspend fun getData() {
        loadBaseData()
        loadCount()
        loadOmits()
    }

    private suspend fun loadBaseData() {
        shop = shopService.refreshCurrentShopSharePrize()
        // A shop with no storeId, or no shop at all, leaves shopId at 0.
        shopId = shop?.storeId?.toLong() ?: 0L
    }

    private suspend fun loadCount() {
        val ownerId = shop?.owner?.userId?.toLong() ?: 0L
        // With no usable owner id the count is reset to 0 without a request, unlike the failure
        // path, which keeps the old value.
        if (ownerId <= 0L) {
            count = 0
            return
        }
        try {
            val res = httpManager.post<Map<String, Any?>>(
                url = "smsBuy/get/count",
                data = mapOf("userId" to ownerId)
            )
            if (res.responseCode() != 200) return

            val data = res["data"].extractDataNode()
            val map = data.asMap()

            // For an object payload, "count" is read with "num" as the fallback; any other payload
            // is read directly as a number.
            count = if (map != null) {
                map["count"].asInt(map["num"].asInt())
            } else {
                data.asInt()
            }
        } catch (e: Exception) {
            // Rethrowing cancellation lets coroutine cancellation propagate instead of being
            // logged as a load failure.
            if (e is CancellationException) throw e
            logger.error("[PrizeSetting] getCount failed", e.message)
        }
    }

    private suspend fun loadOmits() {
        val ownerId = shop?.owner?.userId?.toLong() ?: 0L
        if (ownerId <= 0L) {
            omits = emptyList()
            return
        }
        try {
            val res = httpManager.post<Map<String, Any?>>(
                url = "smsBuy/get/omits",
                data = mapOf("userId" to ownerId)
            )
            if (res.responseCode() != 200) return
            omits = parseNumberArray(res["data"].extractDataNode())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error("[PrizeSetting] getOmits failed", e.message)
        }
    }

    fun onCount(onNavigate: (String, Map<String, Any?>) -> Unit) {
        val currentShop = shop ?: run {
            Uni.showToast("未获取到店铺信息")
            return
        }

        // For an omitted shop, an owner viewing their own shop gets a dialog that leads to
        // goSmsOmit, and anyone else gets one offering to call the owner; neither path reaches the
        // SMS page.
        if (isOmitShop) {
            val ownerId = currentShop.owner.userId.toLong()
            if (ownerId == userService.getUser().userId) {
                showAlert(
                    content = "该店铺暂无使用短信权限\n如有疑问请联系该店铺创建人开通",
                    confirmText = "去设置"
                ) {
                    goSmsOmit(onNavigate)
                }
            } else {
                showAlert(
                    content = "该店铺暂无使用短信权限\n如有疑问请联系该店铺创建人开通",
                    confirmText = "联系创建人"
                ) {
                    callOwner()
                }
            }
            return
        }

        // Only roles matching canManageRole open the SMS page, which receives the owner's id and
        // shopId.
        if (canManageRole) {
            onNavigate(
                "pages/payment/sms/sms",
                mapOf(
                    "target" to currentShop.owner.userId,
                    "targetId" to shopId
                )
            )
        } else {
            Uni.showToast("仅店铺管理员可设置")
        }
    }

    fun onSendLog(onNavigate: (String, Map<String, Any?>) -> Unit) {
        onNavigate("pages/shop/prize/sms_log/sms_log", emptyMap())
    }

    fun onPermission(onNavigate: (String, Map<String, Any?>) -> Unit) {
        val role = shop?.storeRole.orEmpty()
        // Only this one role string is refused, so any other role, including the empty one left
        // when no shop is loaded, proceeds.
        if (role == "成员") {
            Uni.showFailToast("您暂无权限设置")
            return
        }
        onNavigate(
            "pages/book/common/permission/permission",
            mapOf("type" to "新建抽奖")
        )
    }

    suspend fun onAuth(onNavigate: (String, Map<String, Any?>) -> Unit) {
        // Users who are already verified go straight to the result page without a request.
        if (isRealNamed) {
            onNavigate("pages/payment/idcard/result/result", emptyMap())
            return
        }
        try {
            val res = httpManager.post<Map<String, Any?>>(
                url = "idcardAuth/getFree",
                data = mapOf("userId" to userService.getUser().userId)
            )
            val data = res["data"].extractDataNode()
            onNavigate(
                "pages/payment/idcard/idcard",
                mapOf("vipFree" to data.asBoolean(false))
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error("[PrizeSetting] onAuth failed", e.message)
            // On failure the form still opens, just without the vipFree flag.
            onNavigate("pages/payment/idcard/idcard", emptyMap())
        }
    }

    /**
     * onConfirm runs only when the confirm button is pressed; cancelling does nothing.
     */
    private fun showAlert(content: String, confirmText: String, onConfirm: () -> Unit) {
        Uni.showModal(
            title = "提示",
            content = content,
            showCancel = true,
            confirmText = confirmText,
            cancelText = "取消",
            success = { result ->
                if (result.confirm) onConfirm()
                Unit
            }
        )
    }

    private fun goSmsOmit(onNavigate: (String, Map<String, Any?>) -> Unit) {
        val ownerId = shop?.owner?.userId?.toLong() ?: 0L
        // The owner id is checked again here because this runs later, from a dialog callback.
        if (ownerId <= 0L) {
            Uni.showToast("未获取到创建人信息")
            return
        }
        onNavigate("pages/payment/sms/omit", mapOf("target" to ownerId))
    }

    private fun callOwner() {
        val phone = shop?.owner?.phone.orEmpty()
        if (phone.isBlank()) {
            Uni.showToast("未获取到创建人手机号")
            return
        }
        Uni.makePhoneCall(phone)
    }

    // Accepts a plain array or an object wrapping it under "list" or "data"
    private fun parseNumberArray(raw: Any?): List<Long> {
        var list = raw.asValueList()
        // An empty plain array also falls through to the wrapper lookups, which yield an empty
        // list for a non-map value.
        if (list.isEmpty()) {
            val map = raw.asMap()
            list = map?.get("list").asValueList()
            if (list.isEmpty()) list = map?.get("data").asValueList()
        }

        // An object entry is read from "storeId", falling back to "id", and any other entry is
        // read as a number; for example, entries yielding 5, 0 and -1 give [5].
        return list.mapNotNull { item ->
            val map = item.asMap()
            val id = if (map != null) {
                map["storeId"].asLong(map["id"].asLong())
            } else {
                item.asLong()
            }
            id.takeIf { it > 0L }
        }
    }
}
