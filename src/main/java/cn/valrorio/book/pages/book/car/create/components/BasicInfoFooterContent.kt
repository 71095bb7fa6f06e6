/*
 * Bundles twelve composable content slots, each a no-argument lambda that defaults to an empty
 * body, so a caller sets only the sections it wants by named argument and the rest emit nothing.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable

/**
 * A plain class rather than a data class, so instances compare by identity, and every slot is a
 * read-only property fixed at construction.
 */
class BasicInfoFooterContent(
    val getcarInfo: @Composable () -> Unit = {},
    val saleInfo: @Composable () -> Unit = {},
    val claim: @Composable () -> Unit = {},
    val maintain: @Composable () -> Unit = {},
    val mileageRecord: @Composable () -> Unit = {},
    val battery: @Composable () -> Unit = {},
    val detectReport: @Composable () -> Unit = {},
    val estPrice: @Composable () -> Unit = {},
    val servCosts: @Composable () -> Unit = {},
    val assessPrice: @Composable () -> Unit = {},
    val ownerPrice: @Composable () -> Unit = {},
    val conditionLevel: @Composable () -> Unit = {},
)
