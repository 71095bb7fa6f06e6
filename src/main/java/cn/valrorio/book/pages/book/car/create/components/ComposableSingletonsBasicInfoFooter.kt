/*
 * Holds one stored composable lambda for each footer slot, twelve in all, so each slot is a single
 * shared instance made once. Only assessPriceSlot draws anything, by calling AssessPrice(). Every
 * other slot has an empty body and renders nothing.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$BasicInfoFooterKt` {
    /**
     * An empty body means that whatever takes this slot shows nothing in its place.
     */
    internal val getcarInfoSlot: @Composable () -> Unit = @Composable {  }

    internal val saleInfoSlot: @Composable () -> Unit = @Composable {  }

    internal val claimSlot: @Composable () -> Unit = @Composable {  }

    internal val maintainSlot: @Composable () -> Unit = @Composable {  }

    internal val mileageRecordSlot: @Composable () -> Unit = @Composable {  }

    internal val batterySlot: @Composable () -> Unit = @Composable {  }

    internal val detectReportSlot: @Composable () -> Unit = @Composable {  }

    internal val estPriceSlot: @Composable () -> Unit = @Composable {  }

    internal val servCostsSlot: @Composable () -> Unit = @Composable {  }

    /**
     * This is the only slot whose body draws content.
     */
    internal val assessPriceSlot: @Composable () -> Unit = @Composable {
        AssessPrice()
    }

    internal val ownerPriceSlot: @Composable () -> Unit = @Composable {  }

    internal val conditionLevelSlot: @Composable () -> Unit = @Composable {  }
}
