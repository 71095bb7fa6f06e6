package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.ShareDrawerController
import kotlinx.coroutines.CoroutineScope

// Builds the page's action list from the page state, wiring each action to its handler.
private fun pageActions(
    contract: MutableState<PreviewContractInfo>,
    signed: MutableState<Boolean>,
    manageAuth: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    target: MutableState<Map<String, Any>>,
    overviewAuth: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    contractUpdateCallbackId: String,
    contractRaw: MutableState<Map<String, Any>>,
    book: MutableState<PreviewBookInfo>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    controller: ShareDrawerController,
    webUrl: MutableState<String>,
    webMountedKey: MutableState<Long>,
    loadingWeb: MutableState<Boolean>,
): List<PreviewAction> {
    // contract and signed are read once here, so the list reflects them only as of this call and
    // must be rebuilt when they change. The handlers instead get the state holders themselves, so
    // they read and write the current values when tapped, and the navigate and back callbacks are
    // unwrapped only then, at their latest value. onChangeSignType goes through the same onPass
    // path as onPass, with remind always true.
    return buildPreviewActions(
        contract = contract.value,
        signed = signed.value,
        isApplicant = isApplier(contract),
        canManageOrApply = canManageOrApply(manageAuth, contract),
        expiredNow = isExpiredNow(contract),
        onEdit = { onEdit(closed, target, overviewAuth, contract, latestOnNavigate, contractUpdateCallbackId, contractRaw, book) },
        onDelete = { onDelete(closed, target, overviewAuth, scope, contract, latestOnBack) },
        onPass = { remind -> onPass(closed, target, overviewAuth, scope, contract, latestOnBack, book, latestOnNavigate, remind) },
        onRevokeApproval = { onRevokeApproval(closed, target, overviewAuth, scope, contract, latestOnBack) },
        onChangeSignType = { onPass(closed, target, overviewAuth, scope, contract, latestOnBack, book, latestOnNavigate, true) },
        onSignature = { onSignature(scope, closed, target, overviewAuth, contract, latestOnNavigate) },
        onUrge = { onUrge(scope, closed, target, overviewAuth, contract, controller) },
        onSend = { onSend(contract, controller, scope) },
        onShare = { onShare(controller, contract, webUrl, scope) },
        onBreak = { onBreak(scope, closed, target, overviewAuth, contract, latestOnNavigate, book) },
        onBreakSign = { onBreakSign(closed, target, overviewAuth, contract, scope, latestOnNavigate, latestOnBack, book) },
        onSendBreak = { onSendBreak(contract, scope, controller, webUrl) },
        onGetBreak = { onGetBreak(contract, latestOnNavigate) },
        onCopy = { onCopy(scope, closed, target, overviewAuth, contract, contractRaw, webUrl, webMountedKey, loadingWeb, latestOnNavigate, contractUpdateCallbackId, book) }
    )
}
