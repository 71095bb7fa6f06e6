package cn.valrorio.book.pages.book.car.create.components

/**
 * Holds each composable lambda once as a stored value, so every read returns the same instance and
 * callers passing it as a slot get a stable argument across recompositions.
 */
internal object ComposableSingletonsBasicInfoHeaderKt {

    /**
     * Empty body: invoking it emits no UI, so a slot given this lambda renders nothing.
     */
    val lambda13: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda14: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda15: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda16: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda17: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda18: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda19: (@androidx.compose.runtime.Composable () -> Unit) = {}


    /**
     * The only non-empty lambda here; invoking it emits AssessPerson with no arguments.
     */
    val lambda20: (@androidx.compose.runtime.Composable () -> Unit) = {
        AssessPerson()
    }


    val lambda21: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda22: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda23: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda24: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda25: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda26: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda27: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda28: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda29: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda30: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda31: (@androidx.compose.runtime.Composable () -> Unit) = {}


    val lambda32: (@androidx.compose.runtime.Composable () -> Unit) = {}
}
