/*
 * Builds the share, urge and send actions for a contract preview screen. It also derives the
 * screen's step-progress nodes and break status text, assembles viewer URLs, and turns loosely
 * typed maps from route params and server responses into preview models. The action entry points
 * read the current contract from a MutableState and build a link, title and description from it.
 * They then open the ShareDrawerController with items that call the WeChat, system-share or copy
 * helpers; the urge and break-link paths first post to the server inside the caller's scope. Every
 * map read goes through the as* converters, which turn missing, null or mistyped values into
 * defaults instead of throwing.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import cn.valrorio.book.R
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Shared drawer for plain signing links. systemOnCustomFriend is passed only to the system-share
 * item, and the WeChat items differ only in the 0 or 1 passed to shareWechatByLink.
 */
private fun shareLink(
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope,
    link: String,
    title: String,
    content: String,
    imageUrl: String,
    systemOnCustomFriend: Boolean = false
) {
    // isBlank also rejects whitespace-only links. This check is the only guard for callers that
    // pass server data straight in, such as the break-link path.
    if (link.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    shareDrawerController.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = { shareWechatByLink(scope, link, title, content, 0, imageUrl) }
                ),
                ShareDrawerItem(
                    id = "wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = { shareWechatByLink(scope, link, title, content, 1, imageUrl) }
                ),
                ShareDrawerItem(
                    id = "system_share",
                    label = "系统分享",
                    iconRes = R.drawable.share_img,
                    onClick = { doSystemShare(scope, link, title, content, imageUrl, systemOnCustomFriend) }
                ),
                ShareDrawerItem(
                    id = "copy_link",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = { copyShareLink(link) }
                )
            )
        )
    )
}

/**
 * Reads the contract once through the delegate, so the link, title and content in each item's
 * lambda are fixed when the drawer opens and do not change if the state changes later.
 */
internal fun onShare(
    shareDrawerController: ShareDrawerController,
    contractState: MutableState<PreviewContractInfo>,
    webUrlState: MutableState<String>,
    scope: CoroutineScope
) {
    val contract by contractState
    // If contractUrl is blank, the href ends up as the trimmed webUrlState value. An empty result
    // stops the method before any drawer opens.
    val signUrl = buildContractShareHref(contract, webUrlState.value).trim()
    if (signUrl.isEmpty()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    // For example, carSystem "X" and type "销售合同" give the title "X车辆销售合同"; an empty carSystem
    // leaves the title starting at "车辆".
    val title = "${contract.carInfo.carSystem}车辆${contract.type}"
    val content = "合同编号：${contract.contractNum}"
    shareDrawerController.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(
                    id = "contract_wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = { shareWechatByLink(scope, signUrl, title, content, 0, "https://download.contracts.example/app/PDF.png") }
                ),
                ShareDrawerItem(
                    id = "contract_wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = { shareWechatByLink(scope, signUrl, title, content, 1, "https://download.contracts.example/app/PDF.png") }
                ),
                ShareDrawerItem(
                    id = "contract_wechat_work",
                    label = "企业微信",
                    iconRes = R.drawable.wxwork,
                    onClick = { doSystemShare(scope, signUrl, title, content, "https://download.contracts.example/app/PDF.png", true) }
                ),
                ShareDrawerItem(
                    id = "contract_copy_link",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = { copyShareLink(signUrl) }
                )
            )
        )
    )
}

/**
 * Sends an urge request for the current contract. If the request fails with a message that
 * mentions WeChat, it offers to share the signer link instead.
 */
internal fun onUrge(
    scope: CoroutineScope,
    authState: MutableState<Boolean>,
    overviewState: MutableState<Map<String, Any?>>,
    flagState: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    shareDrawerController: ShareDrawerController
) {
    val contract by contractState
    // Returns before any network call when checkOverviewAuth reports false.
    if (!checkOverviewAuth(authState, overviewState, flagState)) {
        return
    }
    scope.launch {
        // A null result from postAction ends the coroutine without any toast here.
        val result = postAction(
            "contract/urge/contract",
            mapOf(
                "userId" to userService.user.userId,
                "id" to contract.contractId
            ),
            "加载中..."
        ) ?: return@launch
        // Only a code of exactly 200, read from "code" or else "status", counts as success.
        if (result.responseCode() == 200) {
            Uni.showSuccessToast("已催签")
            return@launch
        }
        val msg = result.responseMessage("催签失败")
        // Failure messages that mention WeChat open a modal whose confirm button shares
        // contract.signerUrl. Any other message goes to showInfo.
        if (msg.contains("微信")) {
            val title = "《车辆${contract.type}》"
            val content = "${contract.jiafang.name}邀您签署${title}，合同编号：${contract.contractNum}"
            Uni.showModal(
                showCancel = true,
                cancelText = "取消",
                confirmText = "发给对方微信",
                content = msg,
                success = { res ->
                    if (res.confirm) {
                        val sign = "https://download.contracts.example/app/sign.png"
                        shareLink(shareDrawerController, scope, contract.signerUrl, title, content, sign)
                    }
                }
            )
            return@launch
        }
        showInfo(msg)
    }
}

/**
 * Shares the signer link without any server call. The signee suffix names which party is invited,
 * and it is added only for multi-party contracts at steps 7 and 16.
 */
internal fun onSend(
    contractState: MutableState<PreviewContractInfo>,
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope
) {
    val contract by contractState
    val title = "《车辆${contract.type}》"
    // For example, a multi-party contract at step 16 with bingfang name "B" and jiafang name "A"
    // gives the content "A邀您(B)签署《车辆销售合同》，合同编号：…". For single-party contracts the parentheses are
    // omitted.
    val signee = if (contract.multiple && contract.step == 7) {
        "(${contract.yifang.name})"
    } else if (contract.multiple && contract.step == 16) {
        "(${contract.bingfang.name})"
    } else {
        ""
    }
    val content = "${contract.jiafang.name}邀您${signee}签署${title}，合同编号：${contract.contractNum}"
    val sign = "https://download.contracts.example/app/sign.png"
    shareLink(shareDrawerController, scope, contract.signerUrl, title, content, sign)
}

/**
 * Fetches the break-agreement signing URL from the server before opening the share drawer.
 */
private fun shareBreakSignUrl(
    scope: CoroutineScope,
    contractState: MutableState<PreviewContractInfo>,
    shareDrawerController: ShareDrawerController
) {
    val contract by contractState
    scope.launch {
        val result = postAction(
            "contract/get/breakSignUrl/yifang",
            mapOf(
                "userId" to userService.user.userId,
                "id" to contract.contractId
            )
        ) ?: return@launch
        // A non-200 response shows the server message, or "获取链接失败" when the response carries no
        // message.
        if (result.responseCode() != 200) {
            Uni.showFailToast(result.responseMessage("获取链接失败"))
            return@launch
        }
        // A missing or non-string data value becomes "", and shareLink then shows its empty-link
        // toast.
        val link = result["data"].asPreviewString()
        shareLink(
            shareDrawerController = shareDrawerController,
            scope = scope,
            link = link,
            title = "《车辆${contract.type}》- 解约协议",
            content = "${contract.jiafang.name}邀您签署《车辆${contract.type}》- 解约协议",
            imageUrl = "https://download.contracts.example/app/sign.png"
        )
    }
}

/**
 * Only breakOrder 1 offers a choice between sending the break agreement and sharing the original
 * contract. Every other value goes straight to onShare.
 */
internal fun onSendBreak(
    contractState: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    shareDrawerController: ShareDrawerController,
    webUrlState: MutableState<String>
) {
    val contract by contractState
    if (contract.breakOrder == 1) {
        Uni.showActionSheet(
            itemList = listOf("发送解约协议", "分享原合同"),
            cancelText = "取消",
            success = { res ->
                when (res.tapIndex) {
                    0 -> shareBreakSignUrl(scope, contractState, shareDrawerController)
                    1 -> onShare(shareDrawerController, contractState, webUrlState, scope)
                }
            }
        )
        return
    }
    onShare(shareDrawerController, contractState, webUrlState, scope)
}

/**
 * Steps 11, 14 and 15 return fixed lists in which the final or middle node is preset as active.
 * All other steps start from the edit/sign list, which has three nodes, or four when multiple is
 * true.
 */
internal fun PreviewContractInfo.stepNodes(isExpiredNow: Boolean): List<PreviewStepNode> {
    if (step == 11 && !multiple) {
        return listOf(
            PreviewStepNode("我方签字", false),
            PreviewStepNode("对方签字", false),
            PreviewStepNode("合同生效", true),
        )
    }
    if (step == 11 && multiple) {
        return listOf(
            PreviewStepNode("我方签字", false),
            PreviewStepNode("甲方签字", false),
            PreviewStepNode("乙方签字", false),
            PreviewStepNode("合同生效", true),
        )
    }
    if (step == 15 && !multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("解约中", false),
            PreviewStepNode("合同已解约", true),
        )
    }
    if (step == 15 && multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("我方签字", false),
            PreviewStepNode("解约中", false),
            PreviewStepNode("合同已解约", true),
        )
    }
    if (step == 14 && !multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("解约中", true),
            PreviewStepNode("合同已解约", false),
        )
    }
    if (step == 14 && multiple) {
        return listOf(
            PreviewStepNode("解约合同", false),
            PreviewStepNode("我方签字", false),
            PreviewStepNode("解约中", true),
            PreviewStepNode("合同已解约", false),
        )
    }

    val nodes = mutableListOf(
        PreviewStepNode("编辑合同", false),
        PreviewStepNode("我方签字", false),
        PreviewStepNode(if (multiple) "甲方签字" else "对方签字", false),
    )
    if (multiple) nodes += PreviewStepNode("乙方签字", false)

    // Step 2 renames and activates index 1, giving "审批合同". For 16–18, a multi-party contract
    // activates index 3 ("乙方签字") and a single-party contract activates index 2 ("对方签字").
    return when (step) {
        0, 1 -> nodes.activate(0)
        2 -> nodes.renameAndActivate(1, "审批合同")
        3, 4 -> nodes.activate(1)
        7, 8, 9 -> nodes.activate(2)
        16, 17, 18 -> nodes.activate(if (multiple && nodes.size > 3) 3 else 2)
        6 -> nodes.renameAndActivate(1, "撤销合同")
        5 -> nodes.renameAndActivate(1, "删除合同")
        10 -> nodes.renameAndActivate(1, "合同过期")
        else -> if (isExpiredNow) nodes.renameAndActivate(1, "合同过期") else nodes.activate(0)
    }
}

/**
 * Exactly one node ends up active. An index outside the list leaves every node inactive.
 */
private fun List<PreviewStepNode>.activate(index: Int): List<PreviewStepNode> = mapIndexed { itemIndex, node ->
    node.copy(active = itemIndex == index)
}

/**
 * Replaces the node at the index with a new active node carrying the given label and deactivates
 * all the others.
 */
private fun List<PreviewStepNode>.renameAndActivate(index: Int, label: String): List<PreviewStepNode> = mapIndexed { itemIndex, node ->
    if (itemIndex == index) PreviewStepNode(label, true) else node.copy(active = false)
}

/**
 * Single-party text names which side is still awaited. For multi-party contracts, only breakOrder
 * 0 gives a distinct "三方" message.
 */
internal fun PreviewContractInfo.breakStatusText(): String = if (!multiple) {
    when (breakOrder) {
        0 -> "解约中：等待双方签字中..."
        1 -> "解约中：等待对方签字中..."
        else -> "解约中：等待我方签字中..."
    }
} else {
    when (breakOrder) {
        0 -> "解约中：等待三方签字中..."
        1 -> "解约中：等待签字中..."
        else -> "解约中：等待签字中..."
    }
}

/**
 * Returns "" for a blank break URL so callers can test for emptiness. Otherwise it wraps the
 * encoded URL as the viewer's url query parameter.
 */
internal fun breakPreviewUrl(contract: PreviewContractInfo): String {
    val url = contract.breakUrl.trim()
    if (url.isEmpty()) return ""
    return "https://www.docs-viewer.example/pdf/pdf.html?url=${encodeUrl(url)}"
}

private fun buildPreviewUrl(rawUrl: String, refreshToken: Long = 0L): String {
    val src = rawUrl.trim()
    if (src.isEmpty()) return ""
    // A positive refreshToken appends "&t=<token>". Zero or a negative token adds nothing, so the
    // same source keeps the same URL.
    val refreshQuery = if (refreshToken > 0L) "&t=$refreshToken" else ""
    return "https://www.docs-viewer.example/pdf/pdf.html?url=${encodeUrl(src)}$refreshQuery"
}

/**
 * The result depends only on whether the "&t=" marker from buildPreviewUrl is present in the URL.
 */
internal fun previewCacheMode(previewUrl: String): Int = if (previewUrl.contains("&t=")) 2 else -1

/**
 * Returns the trimmed contractUrl when it is non-empty. If it is empty, the preview step gets an
 * empty source and returns "", so the result is the trimmed webUrl.
 */
private fun buildContractShareHref(contract: PreviewContractInfo, webUrl: String): String {
    val direct = contract.contractUrl.trim()
    if (direct.isNotEmpty()) return direct
    val preview = buildPreviewUrl(direct)
    if (preview.isNotEmpty()) return preview
    return webUrl.trim()
}

/**
 * Form-encodes the value; for example, "a b/c" becomes "a+b%2Fc". If encoding throws, the raw
 * value is returned unchanged.
 */
private fun encodeUrl(value: String): String = runCatching {
    URLEncoder.encode(value, "UTF-8")
}.getOrElse { value }

/**
 * Reuses a callback id already carried in the params. Otherwise it builds a dotted key from book
 * and contract ids, the type's hash and the whole payload's hash.
 */
internal fun Map<String, Any?>.previewContractUpdateCallbackId(): String {
    val payload = unwrapPreviewRouteParams()
    val existing = payload["__contractPreviewUpdateCallbackId"].asPreviewString().trim()
    if (existing.isNotEmpty()) return existing
    val contract = payload["contract"].asPreviewMap() ?: payload
    val book = payload["book"].asPreviewMap() ?: emptyMap()
    // Missing ids become 0. For example, contractId 12 with no book gives
    // "contract.preview.update.0.12.0.0.<typeHash>.<payloadHash>". The payload hash keeps
    // otherwise equal keys apart when other params differ.
    return listOf(
        "contract.preview.update",
        book["bookId"].asPreviewLong().toString(),
        contract["contractId"].asPreviewLong().toString(),
        contract["id"].asPreviewLong().toString(),
        contract["billId"].asPreviewLong().toString(),
        contract["type"].asPreviewString().hashCode().toString(),
        payload.hashCode().toString(),
    ).joinToString(".")
}

/**
 * A non-empty "data" map takes priority over "params". If neither applies, the map itself is
 * returned.
 */
internal fun Map<String, Any?>.unwrapPreviewRouteParams(): Map<String, Any?> {
    this["data"].asPreviewMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    this["params"].asPreviewMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    return this
}

/**
 * Accepts any value; a non-map gives a book with default fields.
 */
internal fun Any?.toPreviewBookInfo(): PreviewBookInfo {
    val book = this.asPreviewMap() ?: emptyMap()
    val owner = book["owner"].asPreviewMap() ?: emptyMap()
    return PreviewBookInfo(
        bookId = book["bookId"].asPreviewLong(),
        bookRole = book["bookRole"].asPreviewString(),
        manageContract = book["manageContract"].asPreviewBoolean(false) || book["isManageContract"].asPreviewBoolean(false) || book["mC"].asPreviewBoolean(false),
        owner = PreviewBookOwner(
            userId = owner["userId"].asPreviewLong(),
            phone = owner["phone"].asPreviewString(),
        ),
    )
}

/**
 * A missing nested party, user or car map becomes an empty map, so its fields fall back to
 * converter defaults instead of failing.
 */
internal fun Map<String, Any?>.toPreviewContractInfo(): PreviewContractInfo {
    val jiafang = this["jiafang"].asPreviewMap() ?: emptyMap()
    val yifang = this["yifang"].asPreviewMap() ?: emptyMap()
    val bingfang = this["bingfang"].asPreviewMap() ?: emptyMap()
    val usePerson = this["usePerson"].asPreviewMap() ?: emptyMap()
    val carInfo = this["carInfo"].asPreviewMap() ?: emptyMap()
    return PreviewContractInfo(
        id = this["id"].asPreviewLong(),
        contractId = this["contractId"].asPreviewLong(),
        type = this["type"].asPreviewString("销售合同").ifBlank { "销售合同" },
        version = this["version"].asPreviewString("个人版").ifBlank { "个人版" },
        multiple = this["multiple"].asPreviewBoolean(false),
        print = this["print"].asPreviewBoolean(false),
        contractNum = this["contractNum"].asPreviewString(),
        contractUrl = this["contractUrl"].asPreviewString(),
        breakUrl = this["breakUrl"].asPreviewString(),
        billId = this["billId"].asPreviewLong(),
        step = this["step"].asPreviewInt(0),
        applyId = this["applyId"].asPreviewLong(),
        isExpired = this["isExpired"].asPreviewBoolean(false),
        refuseReason = this["refuseReason"].asPreviewString(),
        revokeReason = this["revokeReason"].asPreviewString(),
        approvalReason = this["approvalReason"].asPreviewString(),
        breakOrder = this["breakOrder"].asPreviewInt(0),
        readStatus = this["readStatus"].asPreviewString(),
        signerUrl = this["signerUrl"].asPreviewString(),
        initiatorUrl = this["initiatorUrl"].asPreviewString(),
        jiafang = jiafang.toPreviewPerson(),
        yifang = yifang.toPreviewPerson(),
        bingfang = bingfang.toPreviewPerson(),
        usePerson = PreviewContractUsePerson(
            userId = usePerson["userId"].asPreviewLong(),
            name = usePerson["name"].asPreviewString(),
            phone = usePerson["phone"].asPreviewString(),
        ),
        carInfo = PreviewContractCarInfo(
            carSystem = carInfo["carSystem"].asPreviewString(),
        ),
    )
}

private fun Map<String, Any?>.toPreviewPerson(): PreviewContractPerson = PreviewContractPerson(
    name = this["name"].asPreviewString(),
    org = this["org"].asPreviewString(),
    idcard = this["idcard"].asPreviewString(),
    phone = this["phone"].asPreviewString(),
    date = this["date"].asPreviewString(),
)

internal fun Map<String, Any?>.toPreviewBillInfo(): PreviewBillInfo = PreviewBillInfo(
    billType = this["billType"].asPreviewString(),
    firstLicenceDate = this["firstLicenceDate"].asPreviewString(),
    departureDate = this["departureDate"].asPreviewString(),
    carSystem = this["carSystem"].asPreviewString(),
    carType = this["carType"].asPreviewString(),
    truckType = this["truckType"].asPreviewString(),
)

/**
 * Writes only the manageContract key. toPreviewBookInfo reads that key first, so the flag survives
 * a round trip.
 */
internal fun PreviewBookInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "manageContract" to manageContract,
    "owner" to mapOf(
        "userId" to owner.userId,
        "phone" to owner.phone,
    ),
)

/**
 * Uses "code" when it holds a number or numeric string, else "status", else 0. For example,
 * {"status":"200"} gives 200.
 */
internal fun Map<String, Any?>.responseCode(): Int = this["code"].asPreviewInt(this["status"].asPreviewInt(0))

/**
 * Checks "msg", then "message", then the fallback. An empty-string msg is a String, so "message"
 * is skipped, and ifBlank then swaps in the fallback.
 */
internal fun Map<String, Any?>.responseMessage(fallback: String): String = this["msg"].asPreviewString(this["message"].asPreviewString(fallback)).ifBlank { fallback }

/**
 * Numbers and booleans are rendered with toString. Null, JSONObject.NULL, maps, lists and other
 * types give the default.
 */
internal fun Any?.asPreviewString(defaultValue: String = ""): String = when (this) {
    is String -> this
    null, JSONObject.NULL -> defaultValue
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed before parsing, so " 42 " gives 42
 * and "abc" gives the default. Booleans become 1 or 0.
 */
internal fun Any?.asPreviewLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Uses the same rules as asPreviewLong but produces an Int. Null and unrecognized types give the
 * default.
 */
internal fun Any?.asPreviewInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}
