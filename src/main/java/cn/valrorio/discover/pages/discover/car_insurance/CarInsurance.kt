/*
 * Computes a car insurance quote on screen. The page state is read from params once, every edit
 * goes through recalculate, and the total can be sent back by event. The car comes from params at
 * start and later from the car-system picker, whose payload arrives either live on
 * CAR_SYSTEM_EVENT or as a sticky value taken after a route transition finishes. recalculate
 * prices each commercial item from the bare-car price and the selected option images, then adds up
 * the switched-on compulsory, vehicle tax and commercial amounts. Option lists, label lists and
 * premium tables are matched by index, and insurance items are matched by their exact Chinese
 * names.
 */
package cn.valrorio.discover.pages.discover.car_insurance

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import kotlin.math.roundToInt

/**
 * Event name handed to the car-system picker as its reply channel; the live listener and the
 * sticky read after a route transition both use it, so all three uses must agree.
 */
private const val CAR_SYSTEM_EVENT = "discover_car_insurance_car_system"

/** 第三者责任险 10万/20万/50万/100万 的保费（6座以下）。 */
private val ThirdPremiums = listOf(1026, 1270, 1721, 2242)
/**
 * Labels share their index with ThirdPremiums and with the four options of defaultThirdList;
 * OptionRow uses them only as image content descriptions.
 */
private val ThirdLabels = listOf("10万", "20万", "50万", "100万")
/** 车身划痕险 2千/5千 的保费。 */
private val CarBodyPremiums = listOf(400, 570)
/**
 * Index-aligned with CarBodyPremiums and with the two options of defaultCarBodyList.
 */
private val CarBodyLabels = listOf("2千", "5千")
/**
 * Index 1 is the imported-glass option; recalculate checks that index to choose the higher rate.
 */
private val GlassLabels = listOf("国产", "进口")
/**
 * Index 1 means six seats or more; recalculate checks that index to price the compulsory cover at
 * 1100 instead of 950.
 */
private val TrafficLabels = listOf("6座以下", "6座及以上")

/**
 * The first option starts selected, so a fresh page prices the compulsory cover at 950; only the
 * last option has roundRight, which drops its end gap in OptionRow.
 */
internal fun defaultTrafficInsuranceList() = listOf(
    InsuranceImageOption(true, R.drawable.insurance_1, R.drawable.insurance_2),
    InsuranceImageOption(false, R.drawable.insurance_3, R.drawable.insurance_4, roundRight = true)
)

/**
 * The second option starts selected, so the default third-party premium is ThirdPremiums[1], which
 * is 1270.
 */
internal fun defaultThirdList() = listOf(
    InsuranceImageOption(false, R.drawable.insurance_31, R.drawable.insurance_32),
    InsuranceImageOption(true, R.drawable.insurance_33, R.drawable.insurance_34),
    InsuranceImageOption(false, R.drawable.insurance_35, R.drawable.insurance_36),
    InsuranceImageOption(false, R.drawable.insurance_37, R.drawable.insurance_38, roundRight = true)
)

/**
 * Starts on the first option, so the default scratch premium is 400.
 */
internal fun defaultCarBodyList() = listOf(
    InsuranceImageOption(true, R.drawable.insurance_21, R.drawable.insurance_22),
    InsuranceImageOption(false, R.drawable.insurance_23, R.drawable.insurance_24, roundRight = true)
)

/**
 * Starts on the domestic option, so glass is priced at 0.15% of the bare-car price.
 */
internal fun defaultGlassList() = listOf(
    InsuranceImageOption(true, R.drawable.insurance_5, R.drawable.insurance_6),
    InsuranceImageOption(false, R.drawable.insurance_7, R.drawable.insurance_8, roundRight = true)
)

/**
 * Money starts at 0 and recalculate fills it in. Names are matched as exact strings both in
 * recalculate and in the page, so renaming one silently drops its premium rule or its option row.
 * The flag decides whether the item counts toward the commercial sum.
 */
internal fun defaultInsuranceList() = listOf(
    InsuranceItemState(0, "第三者责任险", true),
    InsuranceItemState(0, "车辆损失险", true),
    InsuranceItemState(0, "全车盗抢险", true),
    InsuranceItemState(0, "玻璃单独破碎险", true),
    InsuranceItemState(0, "自燃损失险", false),
    InsuranceItemState(0, "不计免赔特约险", true),
    InsuranceItemState(0, "无过责任险", false),
    InsuranceItemState(0, "车上人员责任险", true),
    InsuranceItemState(0, "车身划痕险", false)
)

/** 车险计算器（car_insurance）：params 有 car、showNav、event；有 event 时“确定”把总费用发回并返回。 */
@Composable
fun DiscoverCarInsuranceCarInsurancePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Params are read and priced once, on first composition; later changes to params are not seen,
    // because only events and user edits update this state.
    val state = remember { mutableStateOf(readInsuranceState(params).recalculate()) }
    val s = state.value
    // Keyed on Unit, so both subscriptions are made once per page visit and are released through
    // CarSubscriptionDisposable when the page leaves composition.
    DisposableEffect(Unit) {
        // A payload that is not a map is ignored. A map replaces the whole car info, so a price
        // typed by hand is replaced by the payload's price, or by an empty one if the payload has
        // none.
        val applyCar: (Any?) -> Unit = { payload ->
            payload.asMap()?.let { state.value = state.value.copy(car = toInsuranceCarInfo(it)).recalculate() }
        }
        // The first listener handles a result fired while the page is subscribed; the second takes
        // any sticky payload for the same event once a route transition has finished. Both paths
        // go through applyCar.
        CarSubscriptionDisposable(
            EventUtil.on(CAR_SYSTEM_EVENT, applyCar),
            EventUtil.on("main.routeTransition.finished") { EventUtil.consumeSticky(CAR_SYSTEM_EVENT)?.let(applyCar) }
        )
    }
    // Every edit goes through here, so premiums and totals are recomputed from the new state and
    // are never shown stale.
    fun update(change: (InsuranceScreenState) -> InsuranceScreenState) {
        state.value = change(state.value).recalculate()
    }

    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        if (s.showNav) NavBar(title = "车险计算器", onBackClick = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Opens the picker at level 3 and tells it to reply on CAR_SYSTEM_EVENT, which the
            // effect above listens for.
            InsuranceRow("品牌车型", Modifier.clickable {
                onNavigate("pages/common/carsystem/carsystem", mapOf("level" to 3, "event" to CAR_SYSTEM_EVENT))
            }) { Text(s.car.displayName, fontSize = 14.sp, color = colorResource(R.color.color_333333)) }
            // Only digits and dots are kept. A text such as 1.2.3 still gets through, fails to
            // parse in recalculate and is priced as 0.
            InsuranceRow("裸车价（元）") {
                BasicTextField(
                    value = s.car.carPrice,
                    onValueChange = { value -> update { it.copy(car = it.car.copy(carPrice = value.filter { c -> c.isDigit() || c == '.' })) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Text(
                text = "保险总费用：${s.insuranceMoney}元",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_C40000),
                modifier = Modifier.padding(15.dp)
            )
            ToggleRow(s.trafficInsurance) { update { it.copy(trafficInsurance = it.trafficInsurance.copy(toggle = !it.trafficInsurance.toggle)) } }
            OptionRow(s.trafficInsuranceList, TrafficLabels) { i -> update { it.copy(trafficInsuranceList = select(it.trafficInsuranceList, i)) } }
            ToggleRow(s.carDue) { update { it.copy(carDue = it.carDue.copy(toggle = !it.carDue.toggle)) } }
            ToggleRow(s.commercialInsurance) {
                update { it.copy(commercialInsurance = it.commercialInsurance.copy(toggle = !it.commercialInsurance.toggle)) }
            }
            // Sub-items are shown only while commercial cover is on. recalculate still prices
            // them, though, and adds the switched-on ones to the commercial sum.
            if (s.commercialInsurance.toggle) {
                s.insuranceList.forEachIndexed { index, item ->
                    ToggleRow(item) {
                        update { it.copy(insuranceList = it.insuranceList.mapIndexed { i, x -> if (i == index) x.copy(toggle = !x.toggle) else x }) }
                    }
                    // Each option row sits directly under the item it configures; items with any
                    // other name get no option row.
                    when (item.name) {
                        "第三者责任险" -> OptionRow(s.thirdList, ThirdLabels) { i -> update { it.copy(thirdList = select(it.thirdList, i)) } }
                        "玻璃单独破碎险" -> OptionRow(s.glassList, GlassLabels) { i -> update { it.copy(glassList = select(it.glassList, i)) } }
                        "车身划痕险" -> OptionRow(s.carBodyList, CarBodyLabels) { i -> update { it.copy(carBodyList = select(it.carBodyList, i)) } }
                    }
                }
            }
        }
        // The confirm bar appears only when a caller passed an event to reply on.
        if (s.event.isNotBlank()) {
            Box(
                Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_C40000)).clickable {
                    // Sends the names of the switched-on top-level items joined with +, and the
                    // total as a Double. The event fires before onBack, so the caller receives the
                    // value as the page closes.
                    val names = listOf(s.trafficInsurance, s.carDue, s.commercialInsurance).filter { it.toggle }.joinToString("+") { it.name }
                    EventUtil.fire(s.event, mapOf("name" to names, "value" to s.insuranceMoney.toDouble()))
                    onBack()
                },
                contentAlignment = Alignment.Center
            ) { Text("确定", fontSize = 16.sp, color = colorResource(R.color.color_FFFFFF)) }
        }
    }
}

@Composable
private fun InsuranceRow(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier is applied first, so a clickable passed in covers the whole row,
    // padding included.
    Row(
        modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 14.sp, color = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(end = 15.dp))
        // Content takes the width left after the title and is aligned to the end.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { content() }
    }
}

@Composable
private fun ToggleRow(item: InsuranceItemState, onToggle: () -> Unit) {
    InsuranceRow(item.name) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${item.money}元", fontSize = 14.sp, color = colorResource(R.color.color_333333), modifier = Modifier.padding(end = 10.dp))
            // The new checked value is dropped and onToggle flips the stored flag instead, so the
            // screen state stays the only source of truth.
            Switch(checked = item.toggle, onCheckedChange = { onToggle() })
        }
    }
}

@Composable
private fun OptionRow(options: List<InsuranceImageOption>, labels: List<String>, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(start = 15.dp, bottom = 10.dp)) {
        // Each image shows its selected or normal drawable, and a tap passes its index to
        // onSelect. A label missing at that index leaves the content description null.
        options.forEachIndexed { index, option ->
            Image(
                painter = painterResource(if (option.selected) option.selectedRes else option.normalRes),
                contentDescription = labels.getOrNull(index),
                modifier = Modifier.padding(end = if (option.roundRight) 0.dp else 8.dp).size(36.dp).clickable { onSelect(index) }
            )
        }
    }
}

/**
 * Selects exactly the given index and clears all others. An index out of range leaves nothing
 * selected, and recalculate then treats the first option as chosen.
 */
private fun select(options: List<InsuranceImageOption>, index: Int) = options.mapIndexed { i, o -> o.copy(selected = i == index) }

/**
 * showNav is on only for a Boolean true, so a string "true" leaves it off. A missing car becomes
 * an empty map, which gives empty car fields and an empty price.
 */
private fun readInsuranceState(params: Map<String, Any?>) = InsuranceScreenState(
    showNav = params["showNav"] == true,
    event = params["event"].asString(),
    car = toInsuranceCarInfo(params["car"].asMap().orEmpty())
)

/**
 * carPrice falls back to zhidaojia when blank and is converted to yuan; raw keeps the whole
 * incoming map.
 */
private fun toInsuranceCarInfo(car: Map<String, Any?>) = InsuranceCarInfo(
    carSystem = car["carSystem"].asString(),
    carMotor = car["carMotor"].asString(),
    carGearbox = car["carGearbox"].asString(),
    carBrandId = car["carBrandId"].asString(),
    carSeriesId = car["carSeriesId"].asString(),
    carId = car["carId"].asString(),
    carPrice = priceInYuan(car["carPrice"].asString().ifBlank { car["zhidaojia"].asString() }),
    zuowei = car["zuowei"].asString(),
    raw = car
)

/** "15.98万" 或 15.98（万元）换成元，例如 "15.98万" 得 "159800"；认不出的价格为空。 */
internal fun priceInYuan(text: String): String {
    // Any 万 or 元 is stripped before parsing. A text that still is not a number, an empty one for
    // example, returns an empty price.
    val number = text.replace("万", "").replace("元", "").trim().toDoubleOrNull() ?: return ""
    // A value that contained 万 or is under 1000 is read as ten-thousands: 15.98 gives 159800,
    // while 200000元 stays 200000.
    val yuan = if (text.contains("万") || number < 1000) number * 10000 else number
    return yuan.roundToInt().toString()
}

/** 车船使用税按排量：1.0L 及以下 300，1.6L 420，2.0L 480，2.5L 900，3.0L 1920，4.0L 3480，更大 5280。 */
private fun carDueByMotor(carMotor: String): Int? {
    // Takes the first number that is followed, after optional spaces, by L or T in either case.
    // For 1.5T this reads 1.5 and returns 420; with no such number the caller keeps the previous
    // tax.
    val litre = Regex("(\\d+(\\.\\d+)?)\\s*[LT]", RegexOption.IGNORE_CASE).find(carMotor)?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
    return when {
        litre <= 1.0 -> 300
        litre <= 1.6 -> 420
        litre <= 2.0 -> 480
        litre <= 2.5 -> 900
        litre <= 3.0 -> 1920
        litre <= 4.0 -> 3480
        else -> 5280
    }
}

/** 按裸车价与所选档位重算各项保费、商业险合计与总费用。 */
internal fun InsuranceScreenState.recalculate(): InsuranceScreenState {
    // A blank or unparsable price counts as 0, which leaves only the fixed parts of each premium.
    val price = car.carPrice.toDoubleOrNull() ?: 0.0
    val seatsOver6 = trafficInsuranceList.getOrNull(1)?.selected == true
    // indexOfFirst gives -1 when nothing is selected; coercing it to 0 picks the first premium
    // instead of failing.
    val third = ThirdPremiums[thirdList.indexOfFirst { it.selected }.coerceAtLeast(0)].toDouble()
    // For a 159800 price, vehicle damage is 459 + 159800 × 0.01088 = 2197.624, shown as 2198.
    val body = 459 + price * 0.01088
    val glassRate = if (glassList.getOrNull(1)?.selected == true) 0.0025 else 0.0015
    // Items not named here keep their current money. The deductible waiver uses unrounded amounts:
    // with 1270 and 2197.624 it is 693.5248, shown as 694.
    val items = insuranceList.map { item ->
        val money = when (item.name) {
            "第三者责任险" -> third
            "车辆损失险" -> body
            "全车盗抢险" -> 120 + price * 0.0049
            "玻璃单独破碎险" -> price * glassRate
            "自燃损失险" -> price * 0.0015
            "不计免赔特约险" -> (third + body) * 0.2
            "无过责任险" -> third * 0.2
            "车上人员责任险" -> 50.0 * passenger
            "车身划痕险" -> CarBodyPremiums[carBodyList.indexOfFirst { it.selected }.coerceAtLeast(0)].toDouble()
            else -> item.money.toDouble()
        }
        // Each premium is rounded to whole yuan before anything is summed.
        item.copy(money = money.roundToInt())
    }
    // Adds up the switched-on items whether or not commercial cover itself is on; that switch only
    // decides whether this sum enters the total.
    val commercial = items.filter { it.toggle }.sumOf { it.money }
    val traffic = trafficInsurance.copy(money = if (seatsOver6) 1100 else 950)
    // When no displacement can be read, the previous tax amount is kept.
    val due = carDue.copy(money = carDueByMotor(car.carMotor) ?: carDue.money)
    val commercialItem = commercialInsurance.copy(money = commercial)
    // The total adds only the top-level amounts whose switch is on. For example, 950 compulsory,
    // 480 tax and a 5000 commercial sum give 6430.
    return copy(
        trafficInsurance = traffic,
        carDue = due,
        commercialInsurance = commercialItem,
        insuranceList = items,
        commercialTotal = commercial,
        insuranceMoney = listOf(traffic, due, commercialItem).filter { it.toggle }.sumOf { it.money }
    )
}
