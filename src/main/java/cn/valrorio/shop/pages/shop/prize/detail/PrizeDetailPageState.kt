/*
 * Backs a prize or like-campaign detail page with Compose state and the actions the page triggers.
 * initPage reads the route parameters into detail, loads the current shop, then the owner's
 * omitted store ids, then a fresh detail from the server, and derived getters turn that state into
 * labels and counts. Setting and like-list taps build route maps for a caller-supplied navigate
 * callback after permission and real-name checks. Both share flows post to the server, parse the
 * reply into currentSharePayload, and open a share drawer whose items later read that stored
 * payload to share through WeChat, the system sheet or the clipboard.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the page's observable state; the public vars have private setters, so only the methods
 * below change them and Compose readers recompose on each assignment.
 */
class PrizeDetailPageState {
    private val logger = Logger("PrizeDetail")

    /**
     * Starts as the winners title and is rewritten by updateNavTitle whenever detail is replaced.
     */
    var navTitle by mutableStateOf("中奖详情")
        private set
    /**
     * Replaced as a whole, first from route params and then from the detail endpoint; the getters
     * below all read from it.
     */
    var detail by mutableStateOf(PrizeDetailData())
        private set
    /**
     * Store ids the shop owner has omitted, filled by getOmits; it stays empty if the owner id is
     * missing or the request fails, which makes isOmit false.
     */
    var omits by mutableStateOf<List<Long>>(emptyList())
        private set
    /**
     * Filled by loadBaseData; while null, onRightSettingClick does nothing and the omit check and
     * owner contact have nothing to work with.
     */
    var shop by mutableStateOf<Shop?>(null)
        private set
    /**
     * Set by shareByPayload just before the drawer opens; the drawer callbacks read it at click
     * time rather than capturing it.
     */
    private var currentSharePayload by mutableStateOf(DetailSharePayload())

    /**
     * Status 1 and 2 get labels; any other status gives an empty string.
     */
    val statusText: String
        get() = when (detail.status) {
            1 -> "进行中"
            2 -> "已结束"
            else -> ""
        }

    /**
     * Counts like groups whose like total equals the target exactly; with likeCount 3 and groups
     * of sizes 3, 2 and 3 the result is 2.
     */
    val finishCount: Int
        get() = detail.likeList.count { it.likes.size == detail.likeCount }

    /**
     * Counts distinct phone numbers in the record list, so records from phones a, b, a give 2.
     */
    val recordPersons: Int
        get() = detail.recordList.map { it.phone }.distinct().size

    /**
     * Shows only the first like group's likes, or an empty list when there are no groups.
     */
    val displayLikeList: List<PrizeLikeItem>
        get() = detail.likeList.firstOrNull()?.likes.orEmpty()

    // The current store is listed among the owner's omitted stores
    private val isOmit: Boolean
        get() = (shop?.storeId?.toLong() ?: 0L) > 0L && omits.contains(shop?.storeId?.toLong() ?: 0L)

    /**
     * Order matters: the route params must yield a positive id, loadBaseData must set shop before
     * getOmits can read the owner id, and getDetail then replaces the detail parsed from the
     * params. It returns true once the params are valid, even if a later request fails, because
     * those steps only log their errors.
     */
    suspend fun initPage(params: Map<String, Any?>): Boolean {
        val ready = applyPageParams(params)
        if (!ready) {
            return false
        }
        loadBaseData()
        getOmits()
        getDetail()
        return true
    }

    /**
     * Checks run in order: no shop means no action, then the shop's sharePrize permission, then
     * real-name status; only when both pass does it navigate to the setting page.
     */
    fun onRightSettingClick(onNavigate: (path: String, params: Map<String, Any?>) -> Unit) {
        val currentShop = shop ?: return
        if (!currentShop.sharePrize) {
            // Confirming offers to call the shop owner; cancelling leaves the page as is.
            showAlertDialog(
                content = "您暂无权限设置抽奖活动！如有疑问请联系店铺创建人开通。",
                showCancel = true,
                confirmText = "联系创建人",
                action = { callOwner() }
            )
            return
        }
        if (!isRealNamed()) {
            // Confirming opens identity verification with the whole detail passed as route params.
            showAlertDialog(
                content = "您的账号暂未实名认证！请实名认证之后再设置抽奖活动",
                showCancel = true,
                action = {
                    onNavigate("pages/payment/idcard/idcard", detail.toRouteMap())
                }
            )
            return
        }
        // Passes the current settings so the setting page can prefill them; each phone entry is
        // reduced to a map holding only its phone.
        onNavigate(
            "pages/shop/prize/setting/setting",
            mapOf(
                "id" to detail.id,
                "num" to detail.num,
                "prizeType" to detail.prizeType,
                "prizeTimes" to detail.prizeTimes,
                "endTime" to detail.endTime,
                "personType" to detail.personType,
                "likeCount" to detail.likeCount,
                "phoneList" to detail.phoneList.map { mapOf("phone" to it.phone) },
                "remarks" to detail.remarks
            )
        )
    }

    /**
     * Flattens each like group and its likes into plain maps of phone and time so they can travel
     * as route params, together with the target like count.
     */
    fun onLikeClick(onNavigate: (path: String, params: Map<String, Any?>) -> Unit) {
        onNavigate(
            "pages/shop/prize/like_list/like_list",
            mapOf(
                "likeCount" to detail.likeCount,
                "likeList" to detail.likeList.map { group ->
                    mapOf(
                        "phone" to group.phone,
                        "likes" to group.likes.map { like ->
                            mapOf("phone" to like.phone, "time" to like.time)
                        }
                    )
                }
            )
        )
    }

    /**
     * Unlike onShare, this skips the status, omit and real-name checks and only needs a positive
     * id before asking the server for the share content.
     */
    suspend fun onShareResult(
        scope: CoroutineScope,
        drawerController: ShareDrawerController
    ) {
        if (detail.id <= 0L) {
            return
        }
        // Loading is hidden on every exit: after the response, on cancellation and on any other
        // failure.
        Uni.showLoading()
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = "v2/prize/wheel/share/result",
                    data = mapOf(
                        "wheelId" to detail.id,
                        "userId" to userService.getUser().userId
                    )
                )
            }
            Uni.hideLoading()
            // A non-200 code shows the server's message, or the default failure text, and opens no
            // drawer.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMsg("分享失败"))
                return
            }
            shareByPayload(response["data"], scope, drawerController)
        } catch (cause: CancellationException) {
            Uni.hideLoading()
            throw cause
        } catch (cause: Exception) {
            Uni.hideLoading()
            logger.error("[PrizeDetail] onShareResult failed", cause.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }

    /**
     * Guards run in this order, each ending the call with a dialog: ended campaign (status 2),
     * omitted store, missing real-name verification; a non-positive id then returns silently.
     */
    suspend fun onShare(
        scope: CoroutineScope,
        drawerController: ShareDrawerController,
        onNavigate: (path: String, params: Map<String, Any?>) -> Unit
    ) {
        if (detail.status == 2) {
            showAlertDialog(
                content = "该活动已结束！如需继续，请在活动\"设置\"里修改活动结束时间之后再进行！"
            )
            return
        }
        // The owner is offered the omit settings page, while anyone else is offered a call to the
        // owner.
        if (isOmit) {
            if (shop?.owner?.userId?.toLong() == userService.getUser().userId) {
                showAlertDialog(
                    content = "该店铺暂无权限发起抽奖活动！如需使用请联系店铺创建人开启。",
                    showCancel = true,
                    confirmText = "去设置",
                    action = { goSmsOmit(onNavigate) }
                )
            } else {
                showAlertDialog(
                    content = "该店铺暂无权限发起抽奖活动！如需使用请联系店铺创建人开启。",
                    showCancel = true,
                    confirmText = "联系创建人",
                    action = { callOwner() }
                )
            }
            return
        }
        if (!isRealNamed()) {
            showAlertDialog(
                content = "您的账号暂未实名认证！请实名认证之后再分享抽奖活动",
                showCancel = true,
                confirmText = "去认证",
                action = {
                    onNavigate("pages/payment/idcard/idcard", detail.toRouteMap())
                }
            )
            return
        }
        if (detail.id <= 0L) {
            return
        }
        Uni.showLoading()
        try {
            val response = withContext(Dispatchers.IO) {
                // Same request shape as onShareResult but to the share endpoint and with newShare
                // set to false.
                httpManager.post<Map<String, Any?>>(
                    url = "v2/prize/wheel/share",
                    data = mapOf(
                        "wheelId" to detail.id,
                        "userId" to userService.getUser().userId,
                        "newShare" to false
                    )
                )
            }
            Uni.hideLoading()
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMsg("分享失败"))
                return
            }
            shareByPayload(response["data"], scope, drawerController)
        } catch (cause: CancellationException) {
            Uni.hideLoading()
            throw cause
        } catch (cause: Exception) {
            Uni.hideLoading()
            logger.error("[PrizeDetail] onShare failed", cause.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }

    /**
     * Looks for the detail under the detail key, then the data key, and otherwise treats the whole
     * param map as the detail. A parsed detail is stored and titled even when its id is not
     * positive, but the method then returns false so initPage stops.
     */
    private fun applyPageParams(params: Map<String, Any?>): Boolean {
        val source = params["detail"] ?: params["data"] ?: params
        val parsed = parseDetailData(source) ?: return false
        detail = parsed
        updateNavTitle()
        return detail.id > 0L
    }

    /**
     * Runs on the IO dispatcher; whatever the shop service returns, including null, replaces shop.
     */
    private suspend fun loadBaseData() {
        shop = withContext(Dispatchers.IO) {
            shopService.getCurrentShop()
        }
    }

    /**
     * Needs shop to be loaded first; with no owner id it returns without touching omits.
     */
    private suspend fun getOmits() {
        val ownerId = shop?.owner?.userId ?: 0
        if (ownerId <= 0) {
            return
        }
        try {
            val response = withContext(Dispatchers.IO) {
                fetchOmits(ownerId)
            }
            if (response.responseCode() != 200) {
                return
            }
            // The reply's data node is read as a list and every entry that does not convert to a
            // positive long is dropped, so ids like 0 or -1 never reach omits.
            omits = response["data"].extractDataNode().asAnyList()
                .mapNotNull { it.asLong().takeIf { id -> id > 0L } }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            logger.error("[PrizeDetail] getOmits failed", cause.message)
        }
    }

    /**
     * On a non-200 code, an unparsable body or an exception, the detail already on the page is
     * kept.
     */
    internal suspend fun getDetail() {
        if (detail.id <= 0L) {
            return
        }
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = "v2/prize/wheel/list/detail",
                    data = mapOf("id" to detail.id)
                )
            }
            if (response.responseCode() != 200) {
                return
            }
            val parsed = parseDetailData(response["data"]) ?: return
            detail = parsed
            updateNavTitle()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            logger.error("[PrizeDetail] getDetail failed", cause.message)
        }
    }

    /**
     * Prize type 3 gets the like-details title; every other type gets the winners title.
     */
    private fun updateNavTitle() {
        navTitle = when (detail.prizeType) {
            3 -> "点赞详情"
            else -> "中奖详情"
        }
    }

    /**
     * Compares the identity status with one exact label; any other status, including an empty one,
     * counts as not verified.
     */
    private fun isRealNamed(): Boolean {
        val user = userService.getUser()
        return user.identity.status == "已实名"
    }

    /**
     * Shows a toast instead of dialling when the shop or owner phone is missing or blank.
     */
    private fun callOwner() {
        val phone = shop?.owner?.phone.orEmpty()
        if (phone.isBlank()) {
            Uni.showToast("未获取到创建人手机号")
            return
        }
        Uni.makePhoneCall(phone)
    }

    /**
     * The owner's user id is sent as the target of the SMS omit page; without a positive id it
     * only shows a toast.
     */
    private fun goSmsOmit(onNavigate: (path: String, params: Map<String, Any?>) -> Unit) {
        val ownerId = shop?.owner?.userId ?: 0
        if (ownerId <= 0) {
            Uni.showToast("未获取到创建人信息")
            return
        }
        onNavigate(
            "pages/payment/sms/omit",
            mapOf("target" to ownerId)
        )
    }

    /**
     * Always titled with the same prompt text; the action runs only when the user confirms, never
     * on cancel.
     */
    private fun showAlertDialog(
        content: String,
        showCancel: Boolean = false,
        confirmText: String = "确定",
        cancelText: String = "取消",
        action: (() -> Unit)? = null
    ) {
        Uni.showModal(
            title = "提示",
            content = content,
            showCancel = showCancel,
            cancelText = cancelText,
            confirmText = confirmText,
            success = { result ->
                if (result.confirm) {
                    action?.invoke()
                }
            }
        )
    }

    /**
     * Refuses to open the drawer when href, image, summary, title and mini program id are all
     * blank; a payload with only mpImageUrl therefore counts as empty.
     */
    private fun shareByPayload(
        data: Any?,
        scope: CoroutineScope,
        shareDrawerController: ShareDrawerController
    ) {
        val payload = parseSharePayload(data)
        if (payload.href.isBlank() &&
            payload.imageUrl.isBlank() &&
            payload.summary.isBlank() &&
            payload.title.isBlank() &&
            payload.miniProgram.userName.isBlank()
        ) {
            Uni.showToast("分享内容为空")
            return
        }
        // Stored before opening so the drawer callbacks, which run later, share exactly this
        // payload.
        currentSharePayload = payload
        openShareDrawer(scope, shareDrawerController)
    }

    /**
     * Works out which targets the payload can serve and disables the rest. For a payload with only
     * a mini program id and web page URL, WeChat friend stays enabled while moments, work WeChat
     * and copy are disabled.
     */
    private fun openShareDrawer(
        scope: CoroutineScope,
        shareDrawerController: ShareDrawerController
    ) {
        val payload = currentSharePayload
        val href = payload.href.trim()
        val imageUrl = payload.imageUrl.trim()
        val summary = payload.summary.trim()
        val title = payload.title.trim()
        val hasHref = href.isNotEmpty()
        val hasImage = imageUrl.isNotEmpty()
        val hasText = summary.isNotEmpty() || title.isNotEmpty()
        // A mini program share needs an app id and a fallback web page
        val hasMiniProgram = payload.miniProgram.userName.isNotBlank() &&
            (payload.miniProgram.webpageUrl.isNotBlank() || hasHref)

        // WeChat friend is the only item that a mini program alone can enable, matching
        // shareWechat, which tries the mini program route only for share type 0.
        val items = listOf(
            ShareDrawerItem(
                id = "wechat_friend",
                label = "微信好友",
                iconRes = cn.valrorio.shop.R.drawable.wx,
                disabled = !hasMiniProgram && !hasHref && !hasImage && !hasText,
                onClick = { scope.launch { shareWechat(0) } }
            ),
            ShareDrawerItem(
                id = "wechat_moments",
                label = "朋友圈",
                iconRes = cn.valrorio.shop.R.drawable.pyq,
                disabled = !hasHref && !hasImage && !hasText,
                onClick = { scope.launch { shareWechat(1) } }
            ),
            ShareDrawerItem(
                id = "wechat_work",
                label = "企业微信",
                iconRes = cn.valrorio.shop.R.drawable.wxwork,
                disabled = !hasHref && !hasImage && !hasText,
                onClick = { scope.launch { shareWxWork() } }
            ),
            ShareDrawerItem(
                id = "copy",
                label = "复制链接",
                iconRes = cn.valrorio.shop.R.drawable.copy,
                disabled = !hasHref,
                onClick = { copyShareLink() }
            )
        )
        shareDrawerController.open(ShareDrawerOptions(items = items))
    }

    /**
     * Share type 0 is the friend chat and 1 the moments feed, as the drawer passes them. The first
     * usable source wins: mini program (friend only), then web link, then image, then text.
     * Defaults fill in a blank title and description only for mini program and web shares.
     */
    internal suspend fun shareWechat(shareType: Int) {
        val payload = currentSharePayload
        val defaultDesc = "快来参与抽奖活动吧！"
        val defaultTitle = "抽奖活动"
        val shareFailMessage = "分享失败，请稍后再试"

        // A mini program id with no web page URL and no href falls through to the later branches
        // instead of failing here.
        if (shareType == 0 && payload.miniProgram.userName.trim().isNotEmpty()) {
            // The mini program's own web page URL is preferred, and href is the fallback page.
            val webUrl = payload.miniProgram.webpageUrl.trim().ifEmpty { payload.href.trim() }
            if (webUrl.isNotEmpty()) {
                val miniProgramContent = MiniProgramConfig(
                    webpageUrl = webUrl,
                    userName = payload.miniProgram.userName,
                    path = payload.miniProgram.path,
                    miniprogramType = payload.miniProgram.miniprogramType,
                    withShareTicket = payload.miniProgram.withShareTicket
                )
                val messageConfig = MessageConfig(
                    title = payload.title.ifBlank { defaultTitle },
                    description = payload.summary.ifBlank { defaultDesc },
                    thumb = resolveWechatThumb(payload, miniProgramShare = true),
                    shareType = shareType
                )
                // A false result from the WeChat service shows the failure toast; the method
                // returns either way so no second share is attempted.
                if (!weChatService.shareMiniProgram(miniProgramContent, messageConfig)) {
                    Uni.showFailToast(shareFailMessage)
                }
                return
            }
        }

        if (payload.href.trim().isNotEmpty()) {
            val ok = weChatService.shareWeb(
                url = payload.href,
                config = MessageConfig(
                    title = payload.title.ifBlank { defaultTitle },
                    description = payload.summary.ifBlank { defaultDesc },
                    thumb = resolveWechatThumb(payload, miniProgramShare = false),
                    shareType = shareType
                )
            )
            if (!ok) {
                Uni.showFailToast(shareFailMessage)
            }
            return
        }

        if (payload.imageUrl.trim().isNotEmpty()) {
            val ok = weChatService.shareImage(
                imageUrl = payload.imageUrl,
                config = MessageConfig(
                    title = payload.title,
                    description = payload.summary,
                    shareType = shareType
                )
            )
            if (!ok) {
                Uni.showFailToast(shareFailMessage)
            }
            return
        }

        // The summary is preferred as the text body and the title is used when the summary is
        // blank.
        val text = payload.summary.ifBlank { payload.title }
        if (text.isBlank()) {
            Uni.showFailToast("分享内容为空")
            return
        }
        val ok = weChatService.shareText(
            text = text,
            config = MessageConfig(
                title = payload.title,
                description = payload.summary,
                shareType = shareType
            )
        )
        if (!ok) {
            Uni.showFailToast(shareFailMessage)
        }
    }

    /**
     * Uses the same link, image, text priority as shareWechat but through the system share sheet,
     * with no mini program route; any exception is logged and shown as a failure toast.
     */
    private suspend fun shareWxWork() {
        val payload = currentSharePayload
        try {
            when {
                payload.href.trim().isNotEmpty() -> {
                    systemShareService.share(
                        ShareContent(
                            type = ShareType.LINK,
                            title = payload.title.ifBlank { "抽奖活动" },
                            summary = payload.summary.ifBlank { "快来参与抽奖活动吧！" },
                            href = payload.href,
                            imageUrl = payload.imageUrl
                        )
                    )
                }

                // The image branch is reached only when href is blank after trimming.
                payload.imageUrl.trim().isNotEmpty() -> {
                    systemShareService.share(
                        ShareContent(
                            type = ShareType.IMAGE,
                            title = payload.title,
                            summary = payload.summary,
                            imageUrl = payload.imageUrl
                        )
                    )
                }

                else -> {
                    systemShareService.share(
                        ShareContent(
                            type = ShareType.TEXT,
                            title = payload.title,
                            summary = payload.summary
                        )
                    )
                }
            }
        } catch (cause: Exception) {
            logger.error("[PrizeDetail] shareWxWork failed", cause.message)
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }

    /**
     * Copies the trimmed href; the copy item is disabled without one, but the empty check stays
     * here for direct calls.
     */
    private fun copyShareLink() {
        val link = currentSharePayload.href.trim()
        if (link.isEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        try {
            Uni.setClipboardData(link)
            Uni.showSuccessToast("已复制到剪贴板")
        } catch (cause: Exception) {
            logger.error("[PrizeDetail] copyShareLink failed", cause.message)
            Uni.showFailToast("复制失败，请稍后再试")
        }
    }

    // Mini program shares prefer the dedicated cover image, others prefer the regular image
    private fun resolveWechatThumb(payload: DetailSharePayload, miniProgramShare: Boolean): String {
        if (miniProgramShare && payload.mpImageUrl.trim().isNotEmpty()) {
            return payload.mpImageUrl
        }
        if (payload.imageUrl.trim().isNotEmpty()) {
            return payload.imageUrl
        }
        return payload.mpImageUrl
    }

    /**
     * Accepts a bare string as the link, or a map whose fields may come under several alias keys;
     * anything else yields an empty payload, which shareByPayload then rejects.
     */
    private fun parseSharePayload(value: Any?): DetailSharePayload {
        val node = value.extractDataNode()
        if (node is String) {
            return DetailSharePayload(href = node)
        }
        val map = node.asMap() ?: return DetailSharePayload()
        // Each alias chain stops at the first non-blank value, so a map with url "u" and desc "d"
        // gives href "u" and summary "d".
        return DetailSharePayload(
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
            miniProgram = parseShareMiniProgramData(map["miniProgram"])
        )
    }

    /**
     * Reads the nested mini program object; when it cannot be read as a map, the default mini
     * program data is used.
     */
    private fun parseShareMiniProgramData(value: Any?): DetailShareMiniProgramData {
        val map = value.parseJsonValue().asMap() ?: return DetailShareMiniProgramData()
        // The id key wins over userName and webUrl over webpageUrl, so a map with both id and
        // userName uses id.
        return DetailShareMiniProgramData(
            userName = map["id"].asString().ifBlank {
                map["userName"].asString()
            },
            path = map["path"].asString(),
            webpageUrl = map["webUrl"].asString().ifBlank {
                map["webpageUrl"].asString()
            },
            miniprogramType = map["type"].asInt(map["miniprogramType"].asInt()),
            withShareTicket = map["withShareTicket"].asBoolean()
        )
    }
}
