/*
 * Builds parts of a market publish form: option lists for car age, pickup days and a licence date
 * picker, a fixed red color, and the BrandSection composable. BrandSection holds no state of its
 * own. It draws brand chips, a select row and an expand row from its parameters and reports every
 * tap through a callback, so the caller owns the brand list and the visibility flag and must
 * recompose with new values. A DisposableEffect links three platform confirm events to payload
 * handlers for brand, outside color and licence plate, and removes them when the screen leaves
 * composition.
 */
package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.services.getLocationService
import cn.valrorio.discover.R
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.CustomerData
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import kotlin.reflect.KFunction
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.unit.Dp
import java.util.Calendar

// 上牌日期选项
private val LicenceDateTypeConfig = listOf(
    DatePickerBothDateTypeConfig(title = "上牌日期", dateTypeList = SelectDateTypeList),
)

/**
 * Typed as List<Any> rather than List<String>, so these two plain strings can go wherever the
 * DaysOptions list of SelectSingleOptionInputItem entries is accepted.
 */
private val CarAgeOptions: List<Any> = listOf("不限", "自定义上牌日期")

/** 提车天数选项配置 (30天 到 1天) */
private val DaysOptions: List<Any> = (30 downTo 1).map { day ->
    SelectSingleOptionInputItem("${day}天", day)
}

private val logger = Logger("DiscoverMarketPublish")

/**
 * The leading FF alpha byte makes this red fully opaque.
 */
private val PublishRed = Color(0xFFC40000)

/**
 * Stacks a white title bar, an optional row of brand chips, a select row and an expand/collapse
 * row. The opt-in is needed because FlowRow is an experimental layout API. The composable reads
 * only its parameters, so showing or hiding chips, opening the picker and removing a brand all
 * depend on the caller acting on onExpand, onRowClick and onBrandClose and then passing new values
 * back in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BrandSection(
    sectionTitle: String,
    brandCount: Int,
    selectedText: String,
    brands: List<PublishBrandItem>,
    isVisible: Boolean,
    onExpand: () -> Unit,
    onRowClick: () -> Unit,
    onBrandClose: (Int) -> Unit,
) {
    // The grey background shows only where no white child covers it. That is the padded margins of
    // the chip column below, which frame the white chips and the select row.
    Column(modifier = Modifier.background(colorResource(id = R.color.color_f0f0f0))) {
        // brandCount only labels the limit; this section does not enforce it.
        Text(
            text = "$sectionTitle（最多选$brandCount个）",
            color = colorResource(id = R.color.color_000000),
            fontSize = 14.sp,
            modifier =
                Modifier.fillMaxWidth()
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(horizontal = 15.dp, vertical = 15.dp),
        )

        // This column has padding but no background of its own, so its 15dp sides and 15dp bottom
        // show the grey of the outer column.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp).padding(bottom = 15.dp)) {
            // With isVisible false, no chips are composed, but the select row below still shows.
            if (isVisible) {
                // Int.MAX_VALUE puts no per-row count limit on chips, so rows wrap only by
                // available width.
                FlowRow(
                    maxItemsInEachRow = Int.MAX_VALUE,
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(colorResource(id = R.color.color_FFFFFF)),
                ) {
                    // Each chip removes itself: onBrandClose gets the chip's position in brands at
                    // composition time, so the caller must remove by that index and recompose
                    // before the next tap. Because clickable follows padding, the 12dp side insets
                    // of a chip do not respond to taps.
                    brands.forEachIndexed { index, item ->
                        Row(
                            modifier =
                                Modifier.height(26.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(colorResource(id = R.color.color_FFFFFF))
                                    .padding(horizontal = 12.dp)
                                    .clickable { onBrandClose(index) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With one line and an ellipsis, a long brand name is cut off instead
                            // of wrapping, so its text stays within the chip's fixed 26dp height.
                            Text(
                                text = item.displayText(),
                                color = colorResource(id = R.color.color_000000),
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The icon is decorative; the enclosing chip handles the tap.
                            Image(
                                painter = painterResource(id = R.drawable.close),
                                contentDescription = null,
                                modifier = Modifier.padding(start = 5.dp).size(9.dp),
                            )
                        }
                    }
                }
            }

            // The value is empty, so the row shows only the title and the arrow.
            SelectRow(title = selectedText, value = "", arrow = PublishIcons.RIGHT_BLACK, onClick = { onRowClick() })
        }

        // Here padding comes before clickable, so the 15dp side insets do not trigger onExpand,
        // unlike SelectRow, where the full row width is tappable.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .height(45.dp)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(start = 15.dp, end = 15.dp)
                    .clickable { onExpand() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is the same in both states. Whether chips are shown depends only on the
            // isVisible value the caller passes back after onExpand.
            Text(text = "展开/收起", color = colorResource(id = R.color.color_454545), fontSize = 14.sp)
            // The arrow does not rotate or change with isVisible, so it looks the same whether the
            // section is expanded or collapsed.
            Icon(
                symbol = PublishIcons.RIGHT_BLACK,
                iconSize = 14f,
                iconColor = colorResource(id = R.color.color_000000),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}

    /**
     * With Unit as the key, the listeners are registered once when the screen enters composition.
     * Recomposition does not register them again. Each listener calls a latest-prefixed handler,
     * so a payload goes to whatever that name refers to when the event fires.
     */
    DisposableEffect(Unit) {
        // addEventListener returns a function that removes this listener. It is kept here so
        // onDispose can call it, and the payload is passed to the brand handler unchanged.
        val unregisterBrand = PlatformBridge.addEventListener("select-brand-confirmAction") { payload ->
            latestApplyBrandPayload(payload)
            false
        }
        // Confirm events from the color picker go to the outside-color handler, separate from the
        // brand and licence plate flows.
        val unregisterColor = PlatformBridge.addEventListener("select-color-confirmAction") { payload ->
            latestApplyOutsideColorPayload(payload)
            false
        }
        // Licence plate confirmations are handled the same way as the other two: the raw payload
        // goes to its handler and the removal function is kept for onDispose.
        val unregisterLicense = PlatformBridge.addEventListener("select-licenseplate-confirmAction") { payload ->
            latestApplyLicensePlatePayload(payload)
            false
        }
        // All three listeners are removed when the screen leaves composition, so a closed page no
        // longer receives selection events.
        onDispose {
            // Each removal function undoes only its own registration, and all three run in
            // registration order. If the effect leaves composition and enters it again, the next
            // run registers three fresh listeners.
            unregisterBrand()
            unregisterColor()
            unregisterLicense()
        }
    }

