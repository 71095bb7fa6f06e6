package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger

private val previewLogger = Logger("ContractPreviewPage")

private const val CONTRACT_SHARE_IMAGE = "https://download.app.example/app/PDF.png"

private const val CONTRACT_SIGN_IMAGE = "https://download.app.example/app/sign.png"

private const val CONTRACT_UPDATE_CALLBACK_PARAM = "__contractPreviewUpdateCallbackId"

private const val CONTRACT_UPDATE_CALLBACK_PREFIX = "contract.preview.update"

private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"

private const val ROUTE_CONTRACT = "pages/book/contract/contract/contract"

private const val ROUTE_IDCARD = "pages/payment/idcard/idcard"

private const val ROUTE_PAYMENT_CONTRACT = "pages/payment/contract/contract"

private const val ROUTE_PREVIEW = "pages/book/contract/preview/preview/preview"

private const val ROUTE_SEND = "pages/book/contract/preview/send/send"

private const val ROUTE_SIGNATURE = "pages/book/contract/signature/signature"

private const val ROUTE_WEBPAGE = "pages/common/webpage/webpage"

// Entry composable of the preview page: supplies defaults and forwards to the page content.
// When no onReplace is given, navigation callbacks fall back to onNavigate.
@Composable
fun BookContractPreviewPreviewPreviewPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onReplace: (String, Map<String, Any>) -> Unit = onNavigate,
) {
    // Arguments are passed by position. onNavigate and onReplace share the same function type, so
    // reordering parameters here or in the callee would swap them without a compile error. That
    // would matter whenever onReplace was left at its default.
    CashbookContractPreviewPreviewPreviewPage(params, onBack, onNavigate, onReplace)
}
