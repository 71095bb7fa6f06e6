package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable Singletons - Fail Module
 */
internal object ComposableSingletonsFail {
    /**
     * 失败跟进列表项底部空白（LazyColumn item lambda）
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(150.dp)) }
}
