/*
 * Defines one private composable that places a single Rate component in a DemoCard. It takes no
 * parameters and holds no state. As a private top-level function, it can be called only from
 * within this file.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Rate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.BoardMarquee
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.components.Calendar
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.RateIconType
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getDisplayService
import java.util.Calendar

/**
 * Private demo block that shows the Rate component inside a DemoCard titled "评分组件 Rate", with
 * fixed sample values.
 */
@Composable
private fun OtherComponentsDemo() {
    // Rate demo
    DemoCard("评分组件 Rate") {
        // All three arguments are literals, so every composition draws the same rating of 4, with
        // stars 20 dp in size and 4 dp apart. Nothing here is driven by state or input, so
        // changing the demo means editing these values.
        Rate(
            rating = 4,
            starSize = 20.dp,
            starSpacing = 4.dp
        )
    }
}
