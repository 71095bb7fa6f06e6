package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.SelectSingleOptionInputItem

private const val INSURANCE_EVENT = "car-loan.insurance"

private const val CAR_INSURANCE_ROUTE = "pages/discover/car_insurance/car_insurance"

private val CarLoanRed = Color(0xFFC40000)

/**
 * Each option uses the same text for label and value, so a stored selection is the displayed
 * string, including the non-percentage first entry.
 */
private val DownPaymentOptions = listOf(
    SelectSingleOptionInputItem("零首付购车", "零首付购车"),
    SelectSingleOptionInputItem("10%", "10%"),
    SelectSingleOptionInputItem("15%", "15%"),
    SelectSingleOptionInputItem("20%", "20%"),
    SelectSingleOptionInputItem("30%", "30%"),
    SelectSingleOptionInputItem("40%", "40%"),
    SelectSingleOptionInputItem("50%", "50%"),
)

private val DeadlineOptions = listOf(
    SelectSingleOptionInputItem("1年", "1年"),
    SelectSingleOptionInputItem("2年", "2年"),
    SelectSingleOptionInputItem("3年", "3年"),
    SelectSingleOptionInputItem("4年", "4年"),
    SelectSingleOptionInputItem("5年", "5年"),
)

@Composable
fun DiscoverCarLoanPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // The parse is cached per params instance, so recomposition reuses the same title and subtitle
    // pair until a different map arrives.
    val carLoanParams = remember(params) { readCarLoanParams(params) }
    CarLoan(
        title = carLoanParams.first,
        subtitle = carLoanParams.second,
        onNavigate = onNavigate,
    )
}

@Composable
fun DiscoverCarLoanCarLoanPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // This alias forwards everything unchanged, so both route names render the identical page.
    DiscoverCarLoanPage(params, onBack, onNavigate)
}

@Composable
fun CarLoanPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // This also forwards unchanged, keeping a third route name on the same implementation.
    DiscoverCarLoanPage(params, onBack, onNavigate)
}
