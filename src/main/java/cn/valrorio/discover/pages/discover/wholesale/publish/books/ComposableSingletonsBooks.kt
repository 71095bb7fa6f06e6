package cn.valrorio.discover.pages.discover.wholesale.publish.books

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom spacer item of the book list.
 */
val booksListFooterSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.fillMaxWidth().height(50.dp)) }
