package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.Composable

// The claim query tab embeds the car maintain query page (route pages/book/car/claim_settlement/car_maintain).
@Composable
internal fun CarMaintainCarMaintainCarMaintainPage(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    BookCarClaimSettlementCarMaintainPage(params, onBack) { route, routeParams ->
        onNavigate(route, buildMap { routeParams.forEach { (key, value) -> if (value != null) put(key, value) } })
    }
}
