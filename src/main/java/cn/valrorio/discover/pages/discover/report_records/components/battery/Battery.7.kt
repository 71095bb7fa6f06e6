package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.valrorio.discover.R

// Empty battery state: the no-info image centred in a box.
@Composable
private fun BatteryEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Padding comes before size, so the child measures 100 by 120 dp and the image sits 10 dp
        // above centre. A null content description keeps it out of accessibility.
        Image(
            painter = painterResource(R.drawable.no_info),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 20.dp)
                .size(100.dp)
        )
    }
}

@Preview
@Composable
private fun DemoBatteryA(modifier: Modifier = Modifier) {
    val demo = BatteryUiModel(
        majorPercentage = 0.7f,
        subPercentage = 0.3f,
        instantUpdateTime = "2 months ago",
        instantMajorLabel = "Low: 25%",
        instantSubLabel = "Last update periodic: 30%",
        rangeMajorLabel = "Low: 35 - High: 60%"
    )
    BatteryLayout(ui = demo, modifier = modifier)
}

@Preview
@Composable
private fun DemoBatteryB(modifier: Modifier = Modifier) {
    // Differs from DemoBatteryA only in the empty sub label and the range low value, so the two
    // previews can be compared.
    val demo = BatteryUiModel(
        majorPercentage = 0.7f,
        subPercentage = 0.3f,
        instantUpdateTime = "2 months ago",
        instantMajorLabel = "Low: 25%",
        instantSubLabel = "",
        rangeMajorLabel = "Low: 31 - High: 60%"
    )
    BatteryLayout(ui = demo, modifier = modifier)
}

@Preview
@Composable
private fun DemoBatteryC(modifier: Modifier = Modifier) {
    // The empty state takes no BatteryUiModel, only the modifier.
    BatteryEmpty(modifier = modifier)
}
