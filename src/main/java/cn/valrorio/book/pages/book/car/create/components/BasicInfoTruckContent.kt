/*
 * Groups composable content slots for a truck's basic-information form, so a caller can supply
 * each field's UI as one object and some other composable can invoke those slots where it lays out
 * the form; the class only stores the lambdas and never calls them itself.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable

class BasicInfoTruckContent(
    val specialCar: @Composable (Boolean) ->Unit = {},
    val tonnageLevel: @Composable (Boolean,Boolean) ->Unit = { _, _ -> },
    val firstLicenceDate: @Composable () ->Unit = {},
    val trailerType: @Composable (Boolean) ->Unit = {},
    val suspendType: @Composable (Boolean) ->Unit = {},
    val axlesNumber: @Composable (Boolean) ->Unit = {},

    val truckMeasure: @Composable () ->Unit = {},
    val environmentStandard: @Composable () ->Unit = {},
    val truckSeating: @Composable () ->Unit = {},
    val vehicleMileage: @Composable () ->Unit = {},
    val departureDate: @Composable () ->Unit = {},
    val agitatorTank: @Composable () ->Unit = {},
    val reductionGears: @Composable () ->Unit = {},
    val scrapDate: @Composable () ->Unit = {},
    val annualInspection: @Composable () ->Unit = {},
    val compulsoryInsurance: @Composable () ->Unit = {},
    val commercialInsurance: @Composable () ->Unit = {},
    val carMotor: @Composable () ->Unit = {},
    val carGearbox: @Composable () ->Unit = {},
    val tractionWeight: @Composable () ->Unit = {},
    val rearAxle: @Composable () ->Unit = {},
    val containerType: @Composable () ->Unit = {},
    val containerLength: @Composable () ->Unit = {},
    val selfWeight: @Composable () ->Unit = {},
    val ratedWeight: @Composable () ->Unit = {},
    val loadWeight: @Composable () ->Unit = {},
    val carSize: @Composable () ->Unit = {},
    val keysCount: @Composable () ->Unit = {},
    val carColor: @Composable () ->Unit = {},
    val transferTimes: @Composable () ->Unit = {},
    val licenseNumber: @Composable () ->Unit = {},
    val carNumber: @Composable () ->Unit = {},
    val attachedStatus: @Composable () ->Unit = {},
    val attachedCompany: @Composable () ->Unit = {},
    val carIntroduce: @Composable () ->Unit = {},
    val kaipiao: @Composable () ->Unit = {},
    val procedureMat: @Composable () ->Unit = {},
    val carLabel: @Composable () ->Unit = {},
    val carStatus: @Composable () ->Unit = {},
    val salePeriod: @Composable () ->Unit = {},
    val carport: @Composable () ->Unit = {},
    val carportNumber: @Composable () ->Unit = {},
    val depositLabel: @Composable () ->Unit = {},
    val carPrice: @Composable () ->Unit = {},
    val staffMoney: @Composable () ->Unit = {},
    val staffRemarks: @Composable () ->Unit = {},
    val getcarInfo: @Composable () ->Unit = {},
    val saleInfo: @Composable () ->Unit = {},

    val claim: @Composable () ->Unit = {},
    val maintain: @Composable () ->Unit = {},
    val mileageRecord: @Composable () ->Unit = {},
    val battery: @Composable () ->Unit = {},
    val detectReport: @Composable () ->Unit = {},


)
