/*
 * Renders a one-line tag for an existing bill showing its car system, and builds the tip text it
 * displays. CarSystemTag takes its defaults from the BillService bill. It draws nothing for a bill
 * still being created or for a blank car system, and otherwise grows from zero to 35 dp when it
 * first appears. buildCarSystemTagTip joins a date part and a system part, both taken from trimmed
 * bill fields.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getDisplayService

@Composable
fun CarSystemTag(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carSystem: String = billService.bill.carSystem,
    carTip: String = buildCarSystemTagTip(billService.bill),
    closed: Boolean = billService.bill.closed,
    isCreateBill: Boolean = billService.bill.billId <= 0,
    animateOnAppear: Boolean = true,
) {
    // A billId of zero or less counts as a bill still being created.
    if (carSystem.isBlank() || isCreateBill) return
    // When animating, the tag starts collapsed and the LaunchedEffect then expands it, driving a
    // 240 ms grow from 0 to 35 dp. With animateOnAppear false it starts expanded with a
    // zero-length tween, so it shows at full height at once.
    var expanded by remember(animateOnAppear) { mutableStateOf(!animateOnAppear) }
    val height by animateDpAsState(
        targetValue = if (expanded) 35.dp else 0.dp,
        animationSpec = tween(if (animateOnAppear) 240 else 0),
        label = "CarSystemTagHeight"
    )
    LaunchedEffect(animateOnAppear) {
        expanded = true
    }
    // heightIn caps the row at the animated height, and clipToBounds hides whatever lies outside
    // that height while it grows.
    val tagModifier = modifier
        .fillMaxWidth()
        .heightIn(max = height)
        .clipToBounds()
        .background(color = colorResource(R.color.color_FFFFFF))
        .padding(start = 5.dp, end = 0.dp)
    Row(
        modifier = tagModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (closed) {
            Image(
                painter = painterResource(R.drawable.closed_acct),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(16.dp)
            )
        }
        // weight(1f) gives the text the width left after the optional 16 dp icon. A long tip is
        // cut to one line with an ellipsis.
        Text(
            text = carTip,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(14.0f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Fields are trimmed first, so whitespace-only values count as blank and leave no stray spaces in
 * the joined text.
 */
fun buildCarSystemTagTip(bill: BillDetail): String {
    val billType = bill.billType.trim()
    val carType = bill.carType.trim()
    val firstLicenceDate = bill.firstLicenceDate.trim()
    val departureDate = bill.departureDate.trim()
    val carSystem = bill.carSystem.trim()
    val truckType = bill.truckType.trim()

    // New cars show the factory date; others show the first licence date
    val date = when {
        billType == "新车" && !departureDate.isBlank() -> "${departureDate}出厂"
        billType != "新车" && !firstLicenceDate.isBlank() -> firstLicenceDate
        else -> ""
    }
    // For trucks, both the truck type and the car system are shown. If one is blank the other is
    // used alone, e.g. truck type "T" with a blank car system gives "T".
    val systems = if (carType == "卡车货车") {
        if (truckType.isBlank() || carSystem.isBlank()) {
            truckType.ifBlank { carSystem }
        } else {
            "$truckType $carSystem"
        }
    } else {
        carSystem
    }
    // A space joins the parts only when both are non-blank. For example, date "D" and system "S"
    // give "D S", and two blank parts give an empty string.
    return when {
        date.isBlank() -> systems
        systems.isBlank() -> date
        else -> "$date $systems"
    }
}
