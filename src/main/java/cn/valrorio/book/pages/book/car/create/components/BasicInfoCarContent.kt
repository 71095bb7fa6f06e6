/*
 * Groups many composable content slots into one holder, so they can be passed around as a single
 * value. Each slot is a parameterless composable lambda that defaults to an empty body. A caller
 * sets only the slots it needs by named argument, and calling an unset slot from composable code
 * emits nothing.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable

/**
 * Declared as a plain class rather than a data class, so instances compare by identity and have no
 * generated copy or equals. Every property is a read-only val, so changing any slot means building
 * a new instance with all wanted slots passed again.
 */
class BasicInfoCarContent(
    val carBatteryType: @Composable () -> Unit = {},
    val firstLicenceDate: @Composable () -> Unit = {},
    val departureDate: @Composable () -> Unit = {},
    val environmentStandard: @Composable () -> Unit = {},
    val carColor: @Composable () -> Unit = {},
    val vehicleMileage: @Composable () -> Unit = {},
    val location: @Composable () -> Unit = {},
    val keysCount: @Composable () -> Unit = {},
    val annualInspection: @Composable () -> Unit = {},
    val compulsoryInsurance: @Composable () -> Unit = {},
    val commercialInsurance: @Composable () -> Unit = {},
    val useProperty: @Composable () -> Unit = {},
    val zuoweiCount: @Composable () -> Unit = {},
    val transferTimes: @Composable () -> Unit = {},
    val registransferTimes: @Composable () -> Unit = {},
    val pledgeTimes: @Composable () -> Unit = {},
    val carIntroduce: @Composable () -> Unit = {},
    val kaipiao: @Composable () -> Unit = {},
    val procedureMat: @Composable () -> Unit = {},
    val carLabel: @Composable () -> Unit = {},
    val carStatus: @Composable () -> Unit = {},
    val salePeriod: @Composable () -> Unit = {},
    val carport: @Composable () -> Unit = {},
    val carportNumber: @Composable () -> Unit = {},
    val carNumber: @Composable () -> Unit = {},
    val licenseNumber: @Composable () -> Unit = {},
    val depositLabel: @Composable () -> Unit = {},
    val carPrice: @Composable () -> Unit = {},
    val staffMoney: @Composable () -> Unit = {},
    val staffRemarks: @Composable () -> Unit = {},
    val getcarInfo: @Composable () -> Unit = {},
    val saleInfo: @Composable () -> Unit = {},
    val claim: @Composable () -> Unit = {},
    val maintain: @Composable () -> Unit = {},
    val mileageRecord: @Composable () -> Unit = {},
    val battery: @Composable () -> Unit = {},
    val detectReport: @Composable () -> Unit = {},
)
