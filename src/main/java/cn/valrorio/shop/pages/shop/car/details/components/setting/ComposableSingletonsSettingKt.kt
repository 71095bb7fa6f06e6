package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Trailing list item that leaves 150dp of empty space at the bottom.
internal val `lambda_685038235`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(150.dp))
}
