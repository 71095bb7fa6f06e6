package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import cn.valrorio.core.utils.Logger

private const val PAGE_VISIT_ID = 15

internal val profitDetailsLogger = Logger("BookCarProfitDetails")

private const val ROLE_ADMIN = "管理员"

private const val ROLE_PARTNER = "合伙人"

private const val ROLE_CORE_STAFF = "核心员工"

private const val STATUS_SALE_DONE = "已收清"

private const val STATUS_COST_DONE = "已付清"

private const val REMARK_OUT_MEMBER = "非账本内成员"

private const val REMARK_OLD_MEMBER = "前账本内成员"

/**
 * Turns off Android's extra font padding above and below each line, so text takes only its glyph
 * height.
 */
private val ProfitDetailsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * All three entry points pass their arguments unchanged to one page, so they behave the same and
 * differ only in the name callers use.
 */
@Composable
fun ProfitDetails(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarProfitDetailsProfitDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun ProfitDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarProfitDetailsProfitDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun `PagesTemplateCashbookCarProfitDetailsProfitDetailsPageBuilder`(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarProfitDetailsProfitDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
