package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lazy list item holding a 30dp wide spacer.
internal val spacerLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.width(30.dp))
}
