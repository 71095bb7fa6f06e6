package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The claim query tab: the car maintain query page itself (route pages/book/car/claim_settlement/car_maintain)
// is not in the tree, so the tab opens that route.
@Composable
internal fun CarMaintainCarMaintainCarMaintainPage(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    Box(Modifier.fillMaxSize().clickable { onNavigate("pages/book/car/claim_settlement/car_maintain", params) }, contentAlignment = Alignment.Center) {
        Text("出险查询")
    }
}
