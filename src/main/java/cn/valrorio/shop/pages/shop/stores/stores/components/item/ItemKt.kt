package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.ShopCar

// Picks the info line layout by the car's type; other types show nothing.
@Composable
private fun CarInfoLine(car: ShopCar) {
    when (car.carType) {
        "卡车货车" -> TruckCarInfoLine(car)
        "摩托车" -> MotorCarInfoLine(car)
        "私家车" -> PrivateCarInfoLine(car)
    }
}

@Composable
private fun PrivateCarInfoLine(car: ShopCar) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The divider belongs to the date, so it appears only when the date is shown.
        if (showFirstLicenceDate(car)) {
            InfoText(car.firstLicenceDate)
            VerticalLine(1f)
        }
        // Cars that are not new show mileage, while new cars show motor and gearbox instead.
        if (isNotNewCar(car)) {
            InfoText(car.vehicleMileage)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the text before the first space of carMotor is shown, so "1.5T 150hp" shows
                // "1.5T".
                InfoText(car.carMotor.split(" ").firstOrNull() ?: "")
                if (car.carGearbox.isNotBlank()) {
                    VerticalLine()
                    InfoText(car.carGearbox)
                }
            }
        }

        if (showPrivateSeat(car)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                VerticalLine()
                InfoText("${car.zuowei}座")
            }
        }

        if (car.carLocation.isNotBlank()) {
            VerticalLine()
            // The weight makes the location take whatever width is left after the earlier items.
            InfoText(
                car.carLocation,
                modifier = Modifier.weight(1f),
                true
            )
        }
    }
}
