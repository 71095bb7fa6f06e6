package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.Composable

private const val OFFICIAL_SITE = "https://www.ledger.example"
private const val ROUTE_APPROVAL = "pages/book/contract/setting/approval/approval"
private const val ROUTE_PERMISSION = "pages/book/contract/setting/permission/permission"
private const val ROUTE_PREVIEW = "pages/book/contract/setting/preview/preview"
private const val ROUTE_SUBSIDIARY = "pages/book/contract/setting/subsidiary/subsidiary"

// Entry point of the default page; forwards its parameters to the shared page content.
@Composable
fun BookContractSettingDefaultDefaultPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // With the default arguments, back and navigation requests are dropped silently, so a host
    // must pass its own callbacks for this page to leave or open another.
    CashbookContractSettingDefaultDefaultPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
