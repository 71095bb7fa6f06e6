package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.Composable
import kotlin.collections.emptyMap

private const val LOAN_COMPANY_TYPE = "loanCompany"
private const val API_CUSTOM_ADD_ITEM = "customItem/add/item"
private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

/**
 * Each of these three entry points passes params and both callbacks unchanged to
 * BookCarLoanCompanyLoanCompanyPage, so page behaviour changes belong there.
 */
@Composable
fun LoanCompany(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Called with no arguments, the page gets empty params, and back and navigate requests do
    // nothing.
    BookCarLoanCompanyLoanCompanyPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun LoanCompanyPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarLoanCompanyLoanCompanyPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarLoanCompanyLoanCompanyPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarLoanCompanyLoanCompanyPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
