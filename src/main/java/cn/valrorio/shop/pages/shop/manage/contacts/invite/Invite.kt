/*
 * Reads the inviter and store ids from the route's "data" value once, fetches the shop's invite
 * card, and lets the signed-in user ask to join. A bad link or a failed load opens a one-button
 * dialog whose confirm calls onBack. The remembered states link the two stages: loading writes
 * inviteUserId and info, and apply reads both, so a join request can only be sent after a load has
 * filled them. The join request runs on the page's coroutine scope, and the applying flag stops
 * repeat taps while it is in flight.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.asMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The shop's invite, opened from a scanned link whose data is "Store-<inviter id>-<store id>": shows
 * the shop and its inviter and applies to join it.
 */
@Composable
fun ShopManageContactsInvitePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("ShopManageContactsInvitePage") }
    val scope = rememberCoroutineScope()
    // Stays 0 until the link parses, and apply treats 0 as an expired invite.
    val inviteUserId = remember { mutableStateOf(0L) }
    val info = remember { mutableStateOf(InviteInfo()) }
    val applying = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // "Store-12-34" splits into ["Store", "12", "34"], giving inviter 12 and store 34, and the
        // first segment is never checked. A missing "data" key gives [""], which fails the size
        // check below.
        val parts = params["data"]?.toString().orEmpty().split("-")
        val userId = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        val storeId = parts.getOrNull(2)?.toLongOrNull() ?: 0L
        // Only indices 1 and 2 are read, so a longer value such as "Store-12-34-9" still passes.
        // Zero, negative or non-numeric ids all end here.
        if (parts.size < 3 || userId <= 0L || storeId <= 0L) {
            openInvalidInviteDialog(onBack)
            return@LaunchedEffect
        }
        inviteUserId.value = userId
        loadInviteInfo(userId, storeId, info, onBack, logger)
    }
    DisposableEffect(Unit) { InviteDisposable() }

    // The checks run in order: already applying, then missing ids, then the inviter scanning their
    // own code.
    fun apply() {
        if (applying.value) return
        val currentUserId = getUserService().getRuntimeUserId()
        if (currentUserId <= 0L || inviteUserId.value <= 0L || info.value.storeId <= 0L) {
            Uni.showToast("邀请信息已失效")
            return
        }
        if (currentUserId == inviteUserId.value) {
            Uni.showToast("您已在此店铺中了")
            return
        }
        // Set before launching, so a second tap in the same frame returns at the first check even
        // before the button's enabled flag recomposes.
        applying.value = true
        scope.launch {
            applyJoin(inviteUserId.value, info.value.storeId, currentUserId, onBack, logger)
            // Reset once applyJoin returns, on success and failure alike, because applyJoin
            // catches its own exceptions.
            applying.value = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        NavBar(title = "邀请加入店铺", onBackClick = onBack)
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp).background(Color.White).padding(15.dp)) {
            ImageThumb(src = info.value.storePortrait, imageWidth = 60.dp, imageHeight = 60.dp)
            Text(info.value.storeName, modifier = Modifier.padding(top = 10.dp))
            if (info.value.number.isNotBlank()) Text("编号：${info.value.number}", color = Color.Gray)
            // Falls back to the owner's name when the server sent no inviter name.
            Text("${info.value.name.ifBlank { info.value.owner }} 邀请您加入店铺", color = Color.Gray, modifier = Modifier.padding(top = 10.dp))
        }
        Text(
            "申请加入",
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp)
                .background(Color(0xFFC40000))
                .clickable(enabled = !applying.value) { apply() }
                .padding(12.dp),
        )
    }
}

/**
 * Has no cancel button, so the only way out of the dialog is back out of the page.
 */
private fun openInvalidInviteDialog(onBack: () -> Unit) {
    Uni.showModal(title = "提示", content = "邀请信息已失效", showCancel = false, confirmText = "确定", success = { onBack() })
}

/**
 * Reads the inviting shop. Path chosen beside the market invite page's `market/get/invite`.
 */
private suspend fun loadInviteInfo(
    inviteUserId: Long,
    storeId: Long,
    info: MutableState<InviteInfo>,
    onBack: () -> Unit,
    logger: Logger,
) {
    // Paired with hideLoading in the finally block, so the spinner closes on success, on a
    // rejected code and on an exception.
    Uni.showLoading("加载中")
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/get/invite",
            mapOf("userId" to inviteUserId, "storeId" to storeId),
        )
        val data = response["data"].asMap()
        // Only a 200 code with a map body fills the card. Any other reply shows the expired-invite
        // dialog.
        if ((response["code"] as? Number)?.toInt() == 200 && data != null) {
            // Each field has its own fallback: storeId falls back to the scanned id, and a blank
            // name or portrait falls back to InviteInfo defaults. The owner may come as a map with
            // a nickname or as a plain value. A present but blank "number" is kept and does not
            // fall through to "storeNumber".
            info.value = InviteInfo(
                name = data["name"]?.toString().orEmpty(),
                storeId = (data["storeId"] as? Number)?.toLong() ?: storeId,
                storeName = data["storeName"]?.toString()?.takeIf { it.isNotBlank() } ?: InviteInfo().storeName,
                storePortrait = data["storePortrait"]?.toString()?.takeIf { it.isNotBlank() } ?: InviteInfo().storePortrait,
                owner = data["owner"].asMap()?.get("nickname")?.toString() ?: data["owner"]?.toString().orEmpty(),
                number = data["number"]?.toString() ?: data["storeNumber"]?.toString().orEmpty(),
            )
        } else {
            openInvalidInviteDialog(onBack)
        }
    } catch (e: Exception) {
        logger.error("[ShopContactsInvite] load invite info error", e.message.orEmpty())
        openInvalidInviteDialog(onBack)
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Sends the inviter as userId and the applicant as applyId.
 */
private suspend fun applyJoin(inviteUserId: Long, storeId: Long, currentUserId: Long, onBack: () -> Unit, logger: Logger) {
    Uni.showLoading("正在申请")
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/apply/join",
            mapOf("userId" to inviteUserId, "storeId" to storeId, "applyId" to currentUserId),
        )
        // Hidden here and in the catch block rather than in finally, so the spinner is gone before
        // either toast appears.
        Uni.hideLoading()
        if ((response["code"] as? Number)?.toInt() == 200) {
            Uni.showSuccessToast("已申请 待同意")
            // Keeps the success toast visible for a second before the page closes.
            delay(1000)
            onBack()
        } else {
            Uni.showFailToast(response["msg"]?.toString() ?: "申请失败")
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[ShopContactsInvite] apply join error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
