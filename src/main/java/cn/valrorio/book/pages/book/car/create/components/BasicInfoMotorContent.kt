/*
 * Holds one composable slot for each field of a vehicle form, so that the code filling in the
 * fields is kept apart from the code that arranges them. Every slot defaults to an empty lambda,
 * so invoking a slot that was never supplied draws nothing.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable

/**
 * Every slot is a constructor val with a default, so callers can pass any subset by named
 * arguments, in any order. Because this is a plain class rather than a data class, it gets no
 * generated copy or equals. To change one slot, build a new instance.
 */
class BasicInfoMotorContent(
    // 基本信息
    val firstLicenceDate: @Composable () -> Unit = {},
    val departureDate: @Composable () -> Unit = {},
    val environmentStandard: @Composable () -> Unit = {},
    val carColor: @Composable () -> Unit = {},
    val vehicleMileage: @Composable () -> Unit = {},
    val motorScrapDate: @Composable () -> Unit = {},
    val location: @Composable () -> Unit = {},
    val keysCount: @Composable () -> Unit = {},
    val annualInspection: @Composable () -> Unit = {},
    val compulsoryInsurance: @Composable () -> Unit = {},
    val commercialInsurance: @Composable () -> Unit = {},
    val motorType: @Composable () -> Unit = {},
    val transferTimes: @Composable () -> Unit = {},
    val zuoweiCount: @Composable () -> Unit = {},
    val useProperty: @Composable () -> Unit = {},
    val carIntroduce: @Composable () -> Unit = {},
    val kaipiao: @Composable () -> Unit = {},
    val procedureMat: @Composable () -> Unit = {},
    val carLabel: @Composable () -> Unit = {},
    // 车场、交易状态、金额等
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
