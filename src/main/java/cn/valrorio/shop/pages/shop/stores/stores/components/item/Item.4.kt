package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.ShopCar

/*
 卡车信息行：上牌时间、按车身类型显示的参数，最后是车源位置
 */
@Composable
private fun TruckCarInfoLine(car: ShopCar) {
    // Full width is needed so the weighted location text at the end takes whatever space remains
    // and stays on one line.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // 上面
        if (car.showFirstLicenceDate()) { // 上牌时间
            InfoText(text = car.firstLicenceDate)
            // Each separator is emitted with the item before it, so hiding the date also drops its
            // divider.
            VerticalLine()
        }

        // The branches are exclusive, checked in this order; if none matches, only the date and
        // location are shown.
        if (car.truckType1()) { // 里程表， 执行器
            Row(verticalAlignment = Alignment.CenterVertically) {
                InfoText(text = car.vehicleMileage)
                VerticalLine()

                InfoText(text = car.truckActuator)
            }

        } else if (car.truckType2()) { // 挂车类型 悬挂类型 轴数
            Row(verticalAlignment = Alignment.CenterVertically) {
                InfoText(text = car.trailerType)
                VerticalLine()
                InfoText(text = car.suspendType)
                VerticalLine()
                InfoText(text = car.axlesNumber)
            }

        } else if (car.truckType3()) { // 里程表，面包车/轻客 另显示座位数
            Row(verticalAlignment = Alignment.CenterVertically) {
                InfoText(text = car.vehicleMileage) // 里程表
                // Exact string match on truckType; only this type also shows a seat count, other
                // truckType3 vehicles show mileage alone.
                if (car.truckType == "面包车/轻客") {
                    VerticalLine()
                    InfoText(text = car.truckSeating, singleLine = true)
                }
            }
        }

        // 下面固定
        VerticalLine()
        // 车源位置
        InfoText(text = car.carLocation, modifier = Modifier.weight(1f), singleLine = true)
    }
}

@Composable
private fun MotorCarInfoLine(car: ShopCar) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        if (car.showFirstLicenceDate()) {
            InfoText(text = car.firstLicenceDate)
            VerticalLine()
        }

        // 动力来源
        InfoText(text = car.carMotor)
        VerticalLine(1f)

        // 车源位置
        InfoText(text = car.carLocation, modifier = Modifier.weight(1f), singleLine = true)
    }
}
