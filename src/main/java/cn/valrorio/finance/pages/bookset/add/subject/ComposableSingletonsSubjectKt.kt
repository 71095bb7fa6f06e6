package cn.valrorio.finance.pages.bookset.add.subject

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the trailing list spacer as one shared lambda in a singleton, so every composition reuses
 * the same instance instead of creating a new one.
 */
internal object `ComposableSingletons$SubjectKt` {
    // Trailing 100dp spacer used as the last item of the subject list
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
