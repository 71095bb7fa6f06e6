/*
 * Holds fixed composable lambdas, one per section slot, created once when the object is first
 * accessed, so every read returns the same instance. Of the twenty slots, only assessPersonSlot
 * emits UI, by calling AssessPerson(); every other slot is an empty lambda that draws nothing.
 */
package cn.valrorio.book.pages.book.car.create.components

internal object ComposableSingletonsBasicInfoHeaderKt {

    /**
     * An empty slot returns at once and adds nothing to the composition.
     */
    val profitStatusSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val billBoardSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val carImageSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val locationSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val getcarPersonSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val salePersonSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val exitPersonSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    /**
     * The one slot with content: it runs AssessPerson() in whatever composition invokes the slot.
     */
    val assessPersonSlot: (@androidx.compose.runtime.Composable () -> Unit) = {
        AssessPerson()
    }


    val getcarInfoSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val saleInfoSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val claimSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val maintainSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val mileageRecordSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val batterySlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val detectReportSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val vinSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val engineNumberSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val carSystemSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val truckSystemSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}


    /**
     * A new slot follows the same pattern: a val of this composable function type.
     */
    val motorSystemSlot: (@androidx.compose.runtime.Composable () -> Unit) = {}
}
