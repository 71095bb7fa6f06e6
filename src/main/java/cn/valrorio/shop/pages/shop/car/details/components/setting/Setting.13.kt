package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Three 40dp pill buttons in one row: delete, move to top, move to bottom.
 */
@Composable
private fun ActionButtons(
    isRoot: Boolean,
    isMarket: Boolean,
    onDelete: () -> Unit,
    onTop: () -> Unit,
    onBottom: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .width(if (isRoot || isMarket) 150.dp else 130.dp)
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFF68B00))
                .clickable(onClick = onDelete),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isMarket) "从市场中下架此车" else "从店铺中下架此车",
                fontSize = 14.sp,
                color = Color.White
            )
        }

        Spacer(modifier = Modifier.width(10.dp))

        Row(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFC40000))
                .clickable(onClick = onTop),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "置顶车辆", fontSize = 14.sp, color = Color.White)
        }

        Spacer(modifier = Modifier.width(10.dp))

        Row(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFC40000))
                .clickable(onClick = onBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "置底车辆", fontSize = 14.sp, color = Color.White)
        }
    }
}

// Falls back to the monthly amount of the chosen down-payment stage when none is set.
private fun SettingBill.monthMoneyText(): String {
    if (monthMoney.isNotBlank()) return monthMoney
    // A whitespace-only monthMoney counts as unset, and any stages value other than the three
    // listed, including an empty one, falls back to month0.
    return when (stages) {
        "一成" -> month1
        "二成" -> month2
        "三成" -> month3
        else -> month0
    }
}

// New-energy vehicle: pure electric, electric or hybrid motor.
private fun SettingBill.isXny(): Boolean {
    val motor = carMotor.trim()
    // Matching is by substring, so any motor text containing 电 or 混 counts, while a blank motor
    // gives false.
    if (motor == "纯电动" || motor.contains("电") || motor.contains("混")) return true
    return false
}
