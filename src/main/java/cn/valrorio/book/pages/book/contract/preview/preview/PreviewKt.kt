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

private fun shareLink(
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope,
    link: String,
    title: String,
    content: String,
    imageUrl: String,
    systemOnCustomFriend: Boolean = false
) {
    // Blank covers empty and whitespace-only links, so a failed lookup upstream stops here with a
    // toast.
    if (link.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    // The integer passed to shareWechatByLink selects the target: 0 for the friend entry, 1 for
    // the moments entry.
    shareDrawerController.open(
        ShareDrawerOptions(
            actions = listOf(
                ShareDrawerItem(
                    key = "wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = { shareWechatByLink(scope, link, title, content, 0, imageUrl) }
                ),
                ShareDrawerItem(
                    key = "wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = { shareWechatByLink(scope, link, title, content, 1, imageUrl) }
                ),
                ShareDrawerItem(
                    key = "system_share",
                    label = "系统分享",
                    iconRes = R.drawable.share_img,
                    onClick = { doSystemShare(scope, link, title, content, imageUrl, systemOnCustomFriend) }
                ),
                ShareDrawerItem(
                    key = "copy_link",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = { copyShareLink(link) }
                )
            )
        )
    )
}

private fun onShare(
    shareDrawerController: ShareDrawerController,
    contractState: MutableState<PreviewContractInfo>,
    webUrlState: MutableState<String>,
    scope: CoroutineScope
) {
    val contract by contractState
    // The link is trimmed first so that a whitespace-only href counts as empty.
    val signUrl = buildContractShareHref(contract, webUrlState.value).trim()
    if (signUrl.isEmpty()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    // The title joins the car system and the contract type, e.g. "X车辆T".
    val title = "${contract.carInfo.carSystem}车辆${contract.type}"
    val content = "合同编号：${contract.contractNum}"
    shareDrawerController.open(
        ShareDrawerOptions(
            actions = listOf(
                ShareDrawerItem(
                    key = "contract_wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = { shareWechatByLink(scope, signUrl, title, content, 0, "https://download.contracts.example/app/PDF.png") }
                ),
                ShareDrawerItem(
                    key = "contract_wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = { shareWechatByLink(scope, signUrl, title, content, 1, "https://download.contracts.example/app/PDF.png") }
                ),
                ShareDrawerItem(
                    key = "contract_wechat_work",
                    label = "企业微信",
                    iconRes = R.drawable.wxwork,
                    onClick = { doSystemShare(scope, signUrl, title, content, "https://download.contracts.example/app/PDF.png", true) }
                ),
                ShareDrawerItem(
                    key = "contract_copy_link",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = { copyShareLink(signUrl) }
                )
            )
        )
    )
}

private fun onUrge(
    scope: CoroutineScope,
    authState: MutableState<Boolean>,
    overviewState: MutableState<Map<String, Any?>>,
    flagState: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    shareDrawerController: ShareDrawerController
) {
    // The delegate reads contractState.value on every access, so fields used after postAction
    // resumes reflect the state at that moment.
    val contract by contractState
    // The auth check runs before any request; when it fails, nothing is posted.
    if (!checkOverviewAuth(authState, overviewState, flagState)) {
        return
    }
    scope.launch {
        // A null result ends the coroutine with no toast of its own.
        val result = postAction(
            "contract/urge/contract",
            mapOf(
                "userId" to userService.user.userId,
                "id" to contract.contractId
            ),
            "加载中..."
        ) ?: return@launch
        if (result.responseCode() == 200) {
            Uni.showSuccessToast("已催签")
            return@launch
        }
        val msg = result.responseMessage("催签失败")
        // A failure message that mentions 微信 is answered with a modal offering to send the signing
        // link to the other party through the share drawer, instead of a plain notice.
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
        // Other failure messages are shown as they are.
        showInfo(msg)
    }
}

private fun onSend(
    contractState: MutableState<PreviewContractInfo>,
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope
) {
    val contract by contractState
    val title = "《车辆${contract.type}》"
    // Only multi-party contracts at step 7 or 16 name the invited signer; every other case leaves
    // the parenthesised name out.
    val signee = if (contract.multiple && contract.step == 7) {
        "(${contract.yifang.name})"
    } else if (contract.multiple && contract.step == 16) {
        "(${contract.bingfang.name})"
    } else {
        ""
    }
    // With signee "(B)", this gives "A邀您(B)签署《车辆T》，合同编号：N".
    val content = "${contract.jiafang.name}邀您${signee}签署${title}，合同编号：${contract.contractNum}"
    val sign = "https://download.contracts.example/app/sign.png"
    shareLink(shareDrawerController, scope, contract.signerUrl, title, content, sign)
}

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
        // Any non-200 code shows the server message, or the default text if it has none.
        if (result.responseCode() != 200) {
            Uni.showFailToast(result.responseMessage("获取链接失败"))
            return@launch
        }
        // An empty or blank value here is caught by shareLink's blank check.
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

private fun onSendBreak(
    contractState: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    shareDrawerController: ShareDrawerController,
    webUrlState: MutableState<String>
) {
    val contract by contractState
    // Only breakOrder 1 offers a choice between the termination agreement and the original
    // contract; all other values share the original directly.
    if (contract.breakOrder == 1) {
        Uni.showActionSheet(
            itemList = listOf("发送解约协议", "分享原合同"),
            cancelText = "取消",
            success = { res ->
                when (res.tapIndex) {
                    // tapIndex follows the order of itemList, so the two lists must be reordered
                    // together.
                    0 -> shareBreakSignUrl(scope, contractState, shareDrawerController)
                    1 -> onShare(shareDrawerController, contractState, webUrlState, scope)
                }
            }
        )
        return
    }
    onShare(shareDrawerController, contractState, webUrlState, scope)
}
