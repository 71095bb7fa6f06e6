/*
 * Lets callers open or close a picker through replaceable callbacks and exposes visibility as
 * Compose state.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DateTimePickerController {
    var isVisible by mutableStateOf(false)
        internal set

    /**
     * Both callbacks do nothing until other code assigns them.
     */
    var open: (DateTimePickerOptions) -> Unit = {}
    var close: () -> Unit = {}
}
