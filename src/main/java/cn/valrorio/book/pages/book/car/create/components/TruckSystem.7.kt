package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun TruckSystemSubRow(
    title: String,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(32f).dp)
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = FontWeight.Bold
        )
        // Content sits after the title in the same Row; a slot that should fill the rest needs a
        // weight from this RowScope.
        content()
    }
}

@Composable
private fun TruckSubInfoSlot(
    scope: RowScope,
    horsepower: String,
    truckActuator: String,
    truckType: String,
    onHorsepowerInput: (String) -> Unit,
    onTruckActuatorClick: () -> Unit,
    onTruckTypeClick: () -> Unit
) {
    Row(
        modifier = scope.run { Modifier.weight(1f) },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HorsepowerInput(
            horsepower = horsepower,
            onHorsepowerInput = onHorsepowerInput
        )
        // Blank or whitespace-only values show the placeholder, and isEmpty uses the same isBlank
        // test so the text and the flag always agree.
        PickerTextButton(
            text = truckActuator.ifBlank { "请选择" },
            isEmpty = truckActuator.isBlank(),
            onClick = onTruckActuatorClick,
            modifier = Modifier.padding(start = 10.dp)
        )
        // Only the last picker adds end padding, keeping the row's right edge clear.
        PickerTextButton(
            text = truckType.ifBlank { "请选择" },
            isEmpty = truckType.isBlank(),
            onClick = onTruckTypeClick,
            modifier = Modifier.padding(start = 10.dp, end = 13.dp)
        )
    }
}

@Composable
private fun VanOrPickupSubInfoSlot(
    scope: RowScope,
    carMotor: String,
    carGearbox: String,
    truckType: String,
    onCarMotorClick: () -> Unit,
    onCarGearboxClick: () -> Unit,
    onTruckTypeClick: () -> Unit
) {
    Row(
        modifier = scope.run { Modifier.weight(1f) },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PickerTextButton(
            text = carMotor.ifBlank { "请选择" },
            isEmpty = carMotor.isBlank(),
            onClick = onCarMotorClick,
            modifier = Modifier.padding(start = 10.dp)
        )
        PickerTextButton(
            text = carGearbox.ifBlank { "请选择" },
            isEmpty = carGearbox.isBlank(),
            onClick = onCarGearboxClick,
            modifier = Modifier.padding(start = 10.dp)
        )
        PickerTextButton(
            text = truckType.ifBlank { "请选择" },
            isEmpty = truckType.isBlank(),
            onClick = onTruckTypeClick,
            modifier = Modifier.padding(start = 10.dp, end = 13.dp)
        )
    }
}
