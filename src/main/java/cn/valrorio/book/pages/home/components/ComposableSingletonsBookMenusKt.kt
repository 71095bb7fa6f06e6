package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.R

// Arrow icon shown after the book name in the book menu.
internal val bookNameArrowIcon: @Composable (String) -> Unit = {
    Image(
        painter = painterResource(R.drawable.home_name_arrow),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().padding(start = 2.dp),
        colorFilter = ColorFilter.tint(colorResource(cn.valrorio.book.R.color.color_272727))
    )
}
