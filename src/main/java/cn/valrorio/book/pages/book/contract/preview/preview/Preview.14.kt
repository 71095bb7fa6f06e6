package cn.valrorio.book.pages.book.contract.preview.preview

import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

// 合同预览页

@Composable
private fun ContractPreviewWebView(
    key: Long,
    url: String,
    isDarkMode: Boolean,
    backgroundColor: Color,
    onLoaded: () -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier.background(backgroundColor),
        factory = { context ->
            WebView(context).apply {
                // The key is stored in the tag so that update can force a reload when the key
                // changes, even if the URL stays the same.
                tag = key
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(backgroundColor.toArgb())
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    cacheMode = previewCacheMode(url)
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    builtInZoomControls = true
                    displayZoomControls = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }

                // Applied here and again on every update, so a dark-mode change takes effect
                // without reloading the page.
                configurePreviewForceDark(isDarkMode = isDarkMode)

                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                        super.onPageFinished(view, loadedUrl)
                        // Runs for each finished load, including the reloads started from update.
                        onLoaded()
                    }
                }
                loadUrl(url)
            }
        },
        update = remember(key, backgroundColor, url, isDarkMode) {
            { webView ->
                webView.setBackgroundColor(backgroundColor.toArgb())
                webView.configurePreviewForceDark(isDarkMode = isDarkMode)
                // Reload only when the key or the URL has changed
                if (webView.tag != key || webView.url != url) {
                    // The cache mode is recomputed from the new URL before reloading, because it
                    // depends on the URL.
                    webView.settings.cacheMode = previewCacheMode(url)
                    // Abandons any load still in progress before the new URL starts.
                    webView.stopLoading()
                    webView.tag = key
                    webView.loadUrl(url)
                }
            }
        }
    )
}

private fun WebView.configurePreviewForceDark(
    isDarkMode: Boolean
) {
    // The forceDark setting is only set from API 29 (Q) onward; on older versions the page keeps
    // its own colours.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

    val forceDarkMode = if (isDarkMode) {
        WebSettings.FORCE_DARK_ON
    } else {
        WebSettings.FORCE_DARK_OFF
    }
    settings.forceDark = forceDarkMode
}

private fun buildPreviewActions(
    contract: PreviewContractInfo,
    isApproval: Boolean,
    isApplier: Boolean,
    canManageOrApply: Boolean,
    isExpiredNow: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onApprovalResult: (Boolean) -> Unit,
    onWithdraw: () -> Unit,
    onRevoke: () -> Unit,
    onSign: () -> Unit,
    onUrge: () -> Unit,
    onSend: () -> Unit,
    onShare: () -> Unit,
    onTerminate: () -> Unit,
    onContinueBreak: () -> Unit,
    onSendBreak: () -> Unit,
    onGetBreak: () -> Unit,
    onCopy: () -> Unit
): List<PreviewAction> {
    // The first matching branch wins, so order matters. Steps 0, 12, 13, 1, 2, 11, 15, 9 and 18
    // are matched before the expiry branch, so expired contracts in those steps keep their own
    // actions.
    return when {
        contract.step == 0 -> listOf(
            PreviewAction("编辑合同", onClick = onEdit)
        )

        // Only the applier can act here; everyone else sees a disabled label naming who stopped
        // the approval.
        contract.step == 12 || contract.step == 13 -> listOf(
            PreviewAction(
                text = when {
                    isApplier -> "重新编辑"
                    contract.step == 12 -> "审批人已拒绝审批"
                    else -> "发起人已撤回审批"
                },
                style = if (isApplier) PreviewActionStyle.Primary else PreviewActionStyle.Disabled,
                enabled = isApplier,
                onClick = onEdit
            )
        )

        canManageOrApply && contract.step == 1 -> buildList {
            add(PreviewAction("删除合同", PreviewActionStyle.Disabled, onClick = onDelete))
            if (isApplier) add(PreviewAction("继续编辑", onClick = onEdit))
        }

        isApproval && contract.step == 2 -> listOf(
            PreviewAction("拒绝", PreviewActionStyle.Disabled, onClick = { onApprovalResult(false) }),
            PreviewAction("通过", PreviewActionStyle.Danger, onClick = { onApprovalResult(true) })
        )

        !isApproval && contract.step == 2 -> buildList {
            if (isApplier) {
                add(PreviewAction("撤回审批", PreviewActionStyle.Danger, onClick = onWithdraw))
            }
            add(PreviewAction("等待审批中...", PreviewActionStyle.Disabled, enabled = false))
        }

        // An expired contract in step 3, 4, 7, 16, 8, 17 or 14 skips its branch and lands in the
        // expiry branch below.
        canManageOrApply && contract.step == 3 && !isExpiredNow -> buildList {
            add(PreviewAction("撤销合同", PreviewActionStyle.Disabled, onClick = onRevoke))
            if (isApplier) {
                add(PreviewAction("立即签署", PreviewActionStyle.Danger, onClick = onSign))
            }
        }

        canManageOrApply && contract.step == 4 && !isExpiredNow -> listOf(
            PreviewAction("撤销合同", PreviewActionStyle.Disabled, onClick = onRevoke)
        )

        canManageOrApply && (contract.step == 7 || contract.step == 16) && !isExpiredNow -> buildList {
            add(
                PreviewAction(
                    text = if (isApplier) "撤销" else "撤销合同",
                    style = PreviewActionStyle.Disabled,
                    badge = if (isApplier) 95 else null,
                    onClick = onRevoke
                )
            )
            if (isApplier) {
                add(PreviewAction("催签", PreviewActionStyle.Warning, badge = 95, onClick = onUrge))
            }
            add(
                PreviewAction(
                    text = when {
                        contract.step == 16 -> "发给乙方签署"
                        contract.multiple -> "发给甲方签署"
                        else -> "发给对方签署"
                    },
                    style = PreviewActionStyle.Danger,
                    onClick = onSend
                )
            )
        }

        // Step 8 splits on multiple: a two-party contract is shown as in effect, while a
        // multi-party one still offers revoke, urge and send.
        contract.step == 8 && !contract.multiple && !isExpiredNow -> listOf(
            PreviewAction("双方已签字 合同生效", PreviewActionStyle.Danger, enabled = false)
        )

        contract.step == 8 && contract.multiple && !isExpiredNow -> {
            val text = if (isApplier) "撤销" else "撤销合同"
            listOf(
                PreviewAction(text, PreviewActionStyle.Disabled, badge = if (isApplier) 95 else null, onClick = onRevoke),
                PreviewAction("催签", PreviewActionStyle.Warning, badge = 95, enabled = isApplier, onClick = onUrge),
                PreviewAction("发给乙方签署", PreviewActionStyle.Danger, onClick = onSend)
            )
        }

        contract.step == 17 && contract.multiple && !isExpiredNow -> listOf(
            PreviewAction("三方已签字 合同生效", PreviewActionStyle.Danger, enabled = false)
        )

        canManageOrApply && contract.step == 11 -> listOf(
            PreviewAction("解约合同", PreviewActionStyle.Plain, badge = 90, onClick = onTerminate),
            PreviewAction("分享合同", onClick = onShare)
        )

        canManageOrApply && contract.step == 14 && !isExpiredNow -> listOf(
            PreviewAction(
                text = if (contract.breakOrder == 0) "继续解约协议" else "等待对方签署解约",
                style = PreviewActionStyle.Warning,
                onClick = onContinueBreak
            ),
            PreviewAction("分享合同", onClick = onSendBreak)
        )

        canManageOrApply && contract.step == 15 -> listOf(
            PreviewAction("查看解约协议", PreviewActionStyle.Warning, onClick = onGetBreak),
            PreviewAction("分享合同", onClick = onShare)
        )

        canManageOrApply && (contract.step == 9 || contract.step == 18) -> listOf(
            PreviewAction("对方已拒签", PreviewActionStyle.Disabled, enabled = false),
            PreviewAction("复制新签", onClick = onCopy)
        )

        // The label depends only on step: 5 and 6 get their own text, and anything else, including
        // step 10 or any expired step, shows the expired text.
        contract.step == 6 ||
            contract.step == 5 ||
            contract.step == 10 ||
            isExpiredNow -> listOf(
            PreviewAction(
                text = when (contract.step) {
                    5 -> "此合同已被删除"
                    6 -> "合同已被撤销"
                    else -> "合同已过期"
                },
                style = PreviewActionStyle.Disabled,
                enabled = false
            ),
            PreviewAction("复制新签", onClick = onCopy)
        )

        else -> emptyList()
    }
}

/**
 * toCar wins over a non-empty newContractRaw; an empty string is returned when neither applies.
 */
private fun navRightText(toCar: Boolean, newContractRaw: Map<String, Any?>): String {
    return when {
        toCar -> "查看车辆"
        newContractRaw.isNotEmpty() -> "新签合同"
        else -> ""
    }
}

private fun PreviewBillInfo.carSystemText(): String {
    val dateText = when {
        // New cars show the departure date with a suffix; other cars show the first licence date.
        // A blank date contributes nothing.
        billType != "新车" && firstLicenceDate.isNotBlank() ->
            "$firstLicenceDate "
        billType == "新车" && departureDate.isNotBlank() ->
            "${departureDate}出厂 "
        else -> ""
    }

    // Example: carType is neither private car nor motorcycle, firstLicenceDate is D, truckType is
    // T and carSystem is S, giving "D T S".
    val systemText = if (
        carType == "私家车" ||
        carType == "摩托车"
    ) {
        carSystem
    } else {
        "$truckType $carSystem"
    }

    // trim drops the trailing space of dateText when systemText is empty, and the leading space
    // when both dateText and truckType are empty.
    return "$dateText$systemText".trim()
}

private fun PreviewContractInfo.reasonInfo(isExpiredNow: Boolean): PreviewReasonInfo {
    // Step-specific reasons are checked before isExpiredNow, so an expired contract that was
    // refused or revoked still shows its own reason.
    return when {
        // A blank reason is shown as "无".
        step == 9 || step == 18 -> PreviewReasonInfo(
            visible = true,
            label = "拒签原因：",
            text = refuseReason.ifBlank { "无" }
        )

        step == 6 -> PreviewReasonInfo(
            visible = true,
            label = "撤销原因：",
            text = revokeReason.ifBlank { "无" }
        )

        step == 12 -> PreviewReasonInfo(
            visible = true,
            label = "审批拒绝原因：",
            text = approvalReason.ifBlank { "无" }
        )

        step == 10 || isExpiredNow -> PreviewReasonInfo(
            visible = true,
            label = "失效原因：",
            text = "合同签署日期已截止"
        )

        else -> PreviewReasonInfo()
    }
}
