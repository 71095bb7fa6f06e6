package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam

/**
 * LiveRed is used for every Dy button and for the Ks flow button. LiveOrange is used only for the
 * Ks status button.
 */
private val LiveRed = Color(0xFFC40000)
private val LiveOrange = Color(0xFFF68B00)

@Composable
private fun LiveDyBottomOverlay(
    param: PaymentZhiboParam,
    account: DyAccount?,
    isAgree: Boolean,
    isVerified: Boolean,
    statusMsg: String,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit,
    onRenewClick: () -> Unit,
    onIdentityAuth: () -> Unit,
    onSubmitInfo: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    LiveBottomOverlayContainer(
        cardBackground = cardBackground,
        dividerColor = dividerColor,
        modifier = modifier
    ) {
        // Only the exact string "已开通" shows the validity row. Every other status, including "过期",
        // shows the agreement row so the user can agree before opening again.
        if (param.status == "已开通") {
            LiveValidityRow(
                text = statusMsg,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor
            )
        } else {
            LiveAgreementRow(
                text = "《车商记快手小程序服务协议》",
                isAgree = isAgree,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor,
                onAgreeToggle = onAgreeToggle,
                onProtocol = onProtocol
            )
        }

        // weight(1f) makes the single button fill the row between the two 15dp spacers.
        LiveBottomButtonRow(cardBackground = cardBackground, dividerColor = dividerColor) {
            Spacer(modifier = Modifier.width(15.dp))
            // account.status: 0 = under review, 1 = approved, 2 = review failed
            if (param.status == "过期") {
                LivePrimaryButton(
                    "已过期 请重新开通",
                    LiveRed,
                    Modifier.weight(1f),
                    onRenewClick
                )
            } else if (param.status == "已开通" && !isVerified) {
                LivePrimaryButton(
                    "请点此处实名认证",
                    LiveRed,
                    Modifier.weight(1f),
                    onIdentityAuth
                )
            } else if (param.status == "已开通" && isVerified && account == null) {
                LivePrimaryButton(
                    "请联系车商记客服提交资料",
                    LiveRed,
                    Modifier.weight(1f),
                    onSubmitInfo
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 0) {
                LivePrimaryButton(
                    "等待抖音官方审核中",
                    LiveRed,
                    Modifier.weight(1f),
                    onRetryClick,
                    "（一般3个工作日左右）"
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 1) {
                LivePrimaryButton(
                    "续费",
                    LiveRed,
                    Modifier.weight(1f),
                    onRenewClick
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 2) {
                LivePrimaryButton(
                    "审核失败",
                    LiveRed,
                    Modifier.weight(1f),
                    onRetryClick
                )
            } else {
                LivePrimaryButton(
                    "立即开通",
                    LiveRed,
                    Modifier.weight(1f),
                    onRenewClick
                )
            }
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
}

@Composable
private fun LiveKsBottomOverlay(
    param: KsParam,
    account: KsAccount?,
    isAgree: Boolean,
    isVerified: Boolean,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit,
    onBuyClick: () -> Unit,
    onIdentityAuth: () -> Unit,
    onKsInfo: () -> Unit,
    onFlow: () -> Unit,
    modifier: Modifier = Modifier
) {
    LiveBottomOverlayContainer(
        cardBackground = cardBackground,
        dividerColor = dividerColor,
        modifier = modifier
    ) {
        // The end date is printed as given in param.endTime; no formatting is applied here.
        if (param.status == "已开通") {
            LiveValidityRow(
                text = "快手直播微店有效期至 ${param.endTime}",
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor
            )
        } else {
            LiveAgreementRow(
                text = "《车商记快手小程序服务协议》",
                isAgree = isAgree,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor,
                onAgreeToggle = onAgreeToggle,
                onProtocol = onProtocol
            )
        }

        LiveBottomButtonRow(cardBackground = cardBackground, dividerColor = dividerColor) {
            Spacer(modifier = Modifier.width(15.dp))
            if (param.status == "过期") {
                LivePrimaryButton(
                    "已过期 请重新开通",
                    LiveOrange,
                    Modifier.weight(1f),
                    onBuyClick
                )
            } else if (param.status == "已开通" && !isVerified) {
                LivePrimaryButton(
                    "请点此处实名认证",
                    LiveOrange,
                    Modifier.weight(1f),
                    onIdentityAuth
                )
            } else if (param.status == "已开通" && isVerified && account == null) {
                LivePrimaryButton(
                    "绑定快手账号",
                    LiveOrange,
                    Modifier.weight(1f),
                    onKsInfo
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 0) {
                LivePrimaryButton(
                    "等待审核中",
                    LiveOrange,
                    Modifier.weight(1f),
                    onKsInfo
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 1) {
                LivePrimaryButton(
                    "续费",
                    LiveOrange,
                    Modifier.weight(1f),
                    onBuyClick
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 2) {
                LivePrimaryButton(
                    "审核失败",
                    LiveOrange,
                    Modifier.weight(1f),
                    onKsInfo
                )
            } else {
                LivePrimaryButton(
                    "立即开通",
                    LiveOrange,
                    Modifier.weight(1f),
                    onBuyClick
                )
            }
            // Two weight(1f) buttons split the space left after the fixed spacers equally. For
            // example, on a 375dp row each gets (375 - 15 - 10 - 15) / 2 = 167.5dp.
            Spacer(modifier = Modifier.width(10.dp))
            // This button is always shown and always red, whatever the status. It stays red even
            // though the status button beside it uses LiveOrange.
            LivePrimaryButton("快手挂载流程", LiveRed, Modifier.weight(1f), onFlow)
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
}
