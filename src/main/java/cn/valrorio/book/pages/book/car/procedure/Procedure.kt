package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

// Shared constants and logger for the car procedure pages. The composable entry points
// below all forward their arguments to BookCarProcedureProcedurePage.

private val procedureLogger = Logger("BookCarProcedure")

private const val SECOND_HAND_BILL_TYPE = "二手车"

private const val NEW_CAR_BILL_TYPE = "新车"

private const val LIFETIME_GUARANTEE = "终身质保"

private const val NO_COMPULSORY_INSURANCE = "无交强险"

private const val NO_COMMERCIAL_INSURANCE = "无商业险"

private const val MORTGAGE_CAR_BILL_TYPE = "抵押车"

private const val TRUCK_CAR_TYPE = "卡车货车"

/**
 * Every entry point in this file takes the same parameters and defaults and passes them on
 * unchanged, so each name renders the same page. Called with no arguments, the page gets an empty
 * params map and callbacks that do nothing.
 */
@Composable
fun Procedure(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun ProcedurePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Keep this signature in step with the other three, since all of them must forward identical
 * arguments to BookCarProcedureProcedurePage.
 */
@Composable
fun PagesTemplateCashbookCarProcedureProcedurePageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarProcedurePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}
