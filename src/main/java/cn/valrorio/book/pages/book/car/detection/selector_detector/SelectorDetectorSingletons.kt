package cn.valrorio.book.pages.book.car.detection.selector_detector

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Fixed item contents for the detector list: the empty placeholder and the bottom spacer.
object SelectorDetectorSingletons {
    /**
     * Held once in an object so the list reuses one lambda instance instead of building a new one
     * each item.
     */
    internal val emptyItemLambda: @Composable LazyItemScope.() -> Unit = { SelectorDetectorEmpty() }
    /**
     * Fixed 20dp gap at the end of the list.
     */
    internal val spacerItemLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
}
