/*
 * Groups twenty composable content slots, each defaulting to an empty lambda, so a caller
 * overrides just the ones it needs by named argument while every other slot emits nothing when
 * invoked.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable

/**
 * Seven slots, getcarInfo through detectReport, repeat names found in BasicInfoFooterContent, but
 * the two classes share no supertype, so content meant for both must be passed to each separately.
 */
class BasicInfoHeaderContent(
    val profitStatus: @Composable () -> Unit = {},
    val billBoard: @Composable () -> Unit = {},
    val carImage: @Composable () -> Unit = {},





    val location: @Composable () -> Unit = {},
    val getcarPerson: @Composable () -> Unit = {},
    val salePerson: @Composable () -> Unit = {},
    val exitPerson: @Composable () -> Unit = {},
    val assessPerson: @Composable () -> Unit = {},
    val getcarInfo: @Composable () -> Unit = {},
    val saleInfo: @Composable () -> Unit = {},
    val claim: @Composable () -> Unit = {},
    val maintain: @Composable () -> Unit = {},
    val mileageRecord: @Composable () -> Unit = {},
    val battery: @Composable () -> Unit = {},
    val detectReport: @Composable () -> Unit = {},
    val vin: @Composable () -> Unit = {},
    val engineNumber: @Composable () -> Unit = {},
    val carSystem: @Composable () -> Unit = {},
    val truckSystem: @Composable () -> Unit = {},
    val motorSystem: @Composable () -> Unit = {},
)
