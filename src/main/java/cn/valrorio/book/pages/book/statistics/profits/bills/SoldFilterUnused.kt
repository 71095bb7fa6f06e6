/*
 * Holds pieces for a sold-list filter bar: a logger tag, the three date type labels and a private
 * text button. SoldFilterButton draws its title at 13sp and sends taps to the caller's callback
 * through the pressable modifier, which is given a null pressedColor. Nothing here keeps state
 * between calls, so each caller decides what a tap does.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.core.utils.Logger
import java.util.Calendar
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.DatePickerBothResult
import java.util.Date
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import androidx.compose.runtime.State
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log lines written through this logger carry the ProfitsBillsSoldFilter tag.
 */
private val logger = Logger("ProfitsBillsSoldFilter")

/**
 * Three date type labels: sale date, intake date and plate registration date. The profits panel's
 * own list has only the first two, so index 2 exists only here.
 */
private val soldDateTypeOptions = listOf(
    "销售日期",
    "收车日期",
    "上牌日期"
)

/**
 * The picker's indexes follow this order.
 */



// Another version of SoldFilterButton (title/onSoldFilterSearchClick, pressable); the filter rows call the one with the arrow.
/**
 * A null color or weight falls back to black and normal; the top row passes neither, so all four
 * buttons look the same.
 */
@Composable
private fun SoldFilterButton(
    title: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    weight: FontWeight? = null,
    onSoldFilterSearchClick:()-> Unit
){
    // fillMaxHeight stretches the tap area over the full 35dp row, then wrapContentHeight centers
    // the text inside that height, and wrapContentWidth keeps the width to the text.
    Text(
        text = title,
        fontSize = 13.sp,
        color = color ?: Color.Black,
        fontWeight = weight ?: FontWeight.Normal,
        modifier = modifier
            .wrapContentWidth()
            .fillMaxHeight()
            .wrapContentHeight(Alignment.CenterVertically)
            .pressable(pressedColor = null) {
                // The button keeps no state of its own; it only forwards the tap, and the caller's
                // closure decides what opens.
                onSoldFilterSearchClick()
            }
    )
}

