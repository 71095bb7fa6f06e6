/*
 * Shows a three-tab calculator screen: car loan, car insurance and a general calculator, in a
 * horizontal pager under a custom tab header with a back button. The four public composables pass
 * their arguments unchanged to CalculatorScreen. Route params are turned into a
 * CalculatorPageState by readCalculatorPageState. Two top-level variables keep the last shown tab
 * and the last applied route signature for the life of the process. Because of them, reopening
 * with the same route restores the last visited tab instead of reapplying the route's index. The
 * route effect, the pager-settle effect and tab clicks all keep currentIndex and
 * lastCalculatorTabIndex in step.
 */
package cn.valrorio.discover.pages.discover.calculator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.car_insurance.DiscoverCarInsuranceCarInsurancePage
import cn.valrorio.discover.pages.discover.car_loan.CarLoan

import kotlinx.coroutines.launch

private val CalculatorRed = Color(0xFFC40000)
/**
 * The order of these labels fixes the page indices 0, 1 and 2 used by the pager's when branch.
 * asCalculatorIndex also matches a string route value against these labels.
 */
private val CalculatorTabs = listOf("车贷计算器", "车险计算器", "计算器")

/**
 * Top-level, so it outlives any one composition and any saved state. It is written by both effects
 * and by tab clicks, and read when the next page state is built.
 */
private var lastCalculatorTabIndex: Int = 0
/**
 * Updated only when a route index is actually applied. A later route with an equal signature is
 * then ignored and falls back to lastCalculatorTabIndex.
 */
private var lastAppliedCalculatorRouteSignature: String = ""

/**
 * Like the three entry points below it, this adds nothing and forwards to CalculatorScreen.
 */
@Composable
fun DiscoverCalculatorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CalculatorScreen(params, onBack, onNavigate)
}

@Composable
fun DiscoverCalculatorCalculatorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CalculatorScreen(params, onBack, onNavigate)
}

@Composable
fun CalculatorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CalculatorScreen(params, onBack, onNavigate)
}

@Composable
fun Calculator(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CalculatorScreen(params, onBack, onNavigate)
}

@Composable
private fun CalculatorScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Recomputed only when params changes by equality. It reads both top-level variables at that
    // moment, so the result depends on what earlier screens stored.
    val pageState = remember(params) { readCalculatorPageState(params) }
    val scope = rememberCoroutineScope()
    // The initial value is used only on first creation. After recreation the saved index wins, and
    // readCalculatorPageState then also falls back to the stored tab because the signature was
    // already recorded.
    var currentIndex by rememberSaveable { mutableIntStateOf(pageState.initialIndex) }
    val pagerState = rememberPagerState(
        initialPage = currentIndex,
        pageCount = { CalculatorTabs.size },
    )
    // Drives userScrollEnabled on the pager, so swiping between tabs can be locked while the
    // general calculator is shown.
    var scrollable by rememberSaveable { mutableStateOf(true) }
    val background = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)

    // Runs on first composition and whenever params change. It hides the keyboard, re-enables
    // swiping, then either applies a new route index or only realigns the pager when its page has
    // drifted from currentIndex.
    LaunchedEffect(params) {
        Uni.hideKeyboard()
        scrollable = true
        if (pageState.hasExplicitIndex) {
            lastAppliedCalculatorRouteSignature = pageState.routeSignature
            currentIndex = pageState.initialIndex
            lastCalculatorTabIndex = pageState.initialIndex
            // Jumps without animation. Once the jump changes the page, the currentPage effect
            // below also records the new page.
            pagerState.scrollToPage(pageState.initialIndex)
        } else if (pagerState.currentPage != currentIndex) {
            pagerState.scrollToPage(currentIndex)
        }
    }

    // Keyed on currentPage, so it runs after swipes and programmatic jumps alike. Leaving page 2
    // always re-enables swiping, so a lock set by the calculator cannot stay on the other tabs.
    // Landing on page 2 keeps whatever value scrollable already had.
    LaunchedEffect(pagerState.currentPage) {
        currentIndex = pagerState.currentPage
        lastCalculatorTabIndex = pagerState.currentPage
        if (currentIndex != 2) {
            scrollable = true
        }
    }

    Column(Modifier.fillMaxSize().background(white)) {
        // The click handler sets currentIndex at once, so the header highlight changes before the
        // pager moves. The scroll is launched in scope because the callback cannot suspend.
        CalculatorTabHeader(
            currentIndex = currentIndex,
            onBack = onBack,
            onTabClick = { index ->
                currentIndex = index
                lastCalculatorTabIndex = index
                if (index != 2) {
                    scrollable = true
                }
                scope.launch { pagerState.scrollToPage(index) }
            },
        )
        // The calculator page's lock callback computes scrollable as currentIndex != 2 ||
        // !disabled. On tab 2, a request with disabled=true gives false; disabled=false gives
        // true.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f).background(background),
            userScrollEnabled = scrollable,
        ) { page ->
            when (page) {
                // Only the car loan page receives the route price. The car map is passed as
                // parsed, empty if the route had none.
                0 -> CarLoan(
                    price = pageState.price,
                    car = pageState.car,
                    modifier = Modifier.fillMaxSize(),
                    onNavigate = onNavigate,
                )
                // The car is wrapped under the "car" key only when non-empty, otherwise the
                // insurance page gets an empty map.
                1 -> DiscoverCarInsuranceCarInsurancePage(
                    params = if (pageState.car.isEmpty()) emptyMap() else mapOf("car" to pageState.car),
                    onNavigate = onNavigate,
                    onBack = onBack,
                )
                else -> cn.valrorio.discover.pages.discover.calculator.components.Calculator(
                    modifier = Modifier.fillMaxSize(),
                    // The calculator page can ask to lock pager swiping while it is on screen
                    onKeyboardTouchLockChange = { disabled ->
                        scrollable = currentIndex != 2 || !disabled
                    },
                )
            }
        }
    }
}

/**
 * A 44dp bar below the status bar, with the tab row centred and a 44dp back button at the start,
 * followed by a 0.5dp divider.
 */
@Composable
private fun CalculatorTabHeader(
    currentIndex: Int,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit,
) {
    val white = colorResource(R.color.color_FFFFFF)
    val black = colorResource(R.color.color_000000)
    val itemColor = colorResource(R.color.color_333333)
    val line = colorResource(R.color.color_DCDCDC)
    Column(Modifier.fillMaxWidth().background(white).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(44.dp).background(white), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.fillMaxHeight().align(Alignment.Center),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CalculatorTabs.forEachIndexed { index, label ->
                    CalculatorTabItem(
                        text = label,
                        selected = currentIndex == index,
                        normalColor = black,
                        onClick = { onTabClick(index) },
                    )
                }
            }
            // Declared after the tab row inside the same Box, so it draws above the row where they
            // overlap.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .align(Alignment.CenterStart)
                    .pressEffectClickable(PressPosition.Left, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    symbol = "\uEAB4",
                    iconSize = 20f,
                    iconColor = itemColor,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(line))
    }
}

/**
 * SpaceBetween puts the label at the top and the 40x6 indicator at the bottom. The indicator stays
 * in the layout and is only transparent when unselected, so tab widths and heights do not shift on
 * selection.
 */
@Composable
private fun CalculatorTabItem(
    text: String,
    selected: Boolean,
    normalColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxHeight().pressEffectClickable(
            position = PressPosition.Normal,
            tightSides = setOf(PressSide.Left, PressSide.Right),
            onClick = onClick,
        ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(top = 13.dp, bottom = 5.dp),
            color = if (selected) CalculatorRed else normalColor,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
        Box(
            modifier = Modifier
                .size(width = 40.dp, height = 6.dp)
                .background(
                    color = if (selected) CalculatorRed else Color.Transparent,
                    shape = RoundedCornerShape(10.dp),
                ),
        )
    }
}

@Composable
private fun CalculatorPendingTab(title: String, price: String = "") {
    val background = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)
    val black = colorResource(R.color.color_333333)
    val gray = colorResource(R.color.color_8B8B8B)
    val line = colorResource(R.color.color_DCDCDC)
    Box(Modifier.fillMaxSize().background(background).padding(15.dp), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(white, RoundedCornerShape(6.dp))
                .border(0.5.dp, line, RoundedCornerShape(6.dp))
                .padding(horizontal = 15.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = black, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            if (price.isNotBlank()) {
                Text("价格：$price", color = gray, fontSize = 14.sp)
            }
        }
    }
}

// Route params only pick the tab when their signature differs from the last applied one;
// otherwise the last visited tab is restored.
private fun readCalculatorPageState(params: Map<String, Any?>): CalculatorPageState {
    val rawIndex = firstIndexParam(params)
    val routeSignature = calculatorRouteSignature(params, rawIndex)
    // Example: the first open with index=1 and price=10 gives signature "1|10|||" and applies tab
    // 1. Opening again with the same params gives the same signature, so the last visited tab is
    // shown instead.
    val shouldApplyRouteParams =
        rawIndex != null && routeSignature != lastAppliedCalculatorRouteSignature
    return CalculatorPageState(
        initialIndex = if (shouldApplyRouteParams) {
            asCalculatorIndex(rawIndex)
        } else {
            // Clamped so a stored value outside 0..2 cannot reach the pager.
            lastCalculatorTabIndex.coerceIn(0, CalculatorTabs.lastIndex)
        },
        price = asRouteText(params["price"]),
        car = asRouteMap(params["car"]),
        hasExplicitIndex = shouldApplyRouteParams,
        routeSignature = routeSignature,
    )
}

/**
 * A non-blank calculatorEntryId replaces the whole signature. Otherwise defaultPrice takes part in
 * the signature even though nothing else here reads it.
 */
private fun calculatorRouteSignature(params: Map<String, Any?>, indexParam: Any?): String {
    val entryId = asRouteText(params["calculatorEntryId"])
    if (entryId.isNotBlank()) return entryId
    // asRouteText keeps the value's own toString, so an index of 1 and of 1.0 give "1" and "1.0"
    // and count as different routes.
    return listOf(
        asRouteText(indexParam),
        asRouteText(params["price"]),
        asRouteText(params["defaultPrice"]),
        asRouteText(asRouteMap(params["car"])["carId"]),
        asRouteText(asRouteMap(params["car"])["carSystem"]),
    ).joinToString("|")
}

/**
 * Priority is index, then currentIndex, then tab. containsKey means a key present with a null
 * value still wins. For example, {"index": null, "tab": 1} returns null, and
 * readCalculatorPageState then treats the route as having no index.
 */
private fun firstIndexParam(params: Map<String, Any?>): Any? {
    return when {
        params.containsKey("index") -> params["index"]
        params.containsKey("currentIndex") -> params["currentIndex"]
        params.containsKey("tab") -> params["tab"]
        else -> null
    }
}

/**
 * Numbers are truncated by toInt. A string is first matched to a tab label, then parsed as an
 * integer, else 0; the result is clamped. Examples: "车险计算器" gives 1, "7" gives 2, "-3" gives 0,
 * "abc" gives 0.
 */
private fun asCalculatorIndex(value: Any?): Int {
    val raw = when (value) {
        is Number -> value.toInt()
        is String -> CalculatorTabs.indexOf(value)
            .takeIf { it >= 0 }
            ?: value.toIntOrNull()
            ?: 0
        else -> 0
    }
    return raw.coerceIn(0, CalculatorTabs.lastIndex)
}

/**
 * Any non-map value gives an empty map. Keys are stringified with mapKeys, so if two keys share a
 * string form, the later entry's value is kept.
 */
private fun asRouteMap(value: Any?): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST")
    return (value as? Map<Any?, Any?>)?.mapKeys { it.key.toString() } ?: emptyMap()
}

/**
 * Null becomes the empty string. Every other value, including numbers and booleans, uses its
 * toString.
 */
private fun asRouteText(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> value.toString()
    }
}
