package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

private val InvoiceInfoRed = Color(0xFFC40000)

/**
 * Stateless: the caller must store each edit from onValueChange and pass it back as value.
 */
@Composable
private fun InvoiceAddressInput(
	value: String,
	primaryTextColor: Color,
	placeholderColor: Color,
	cardBackground: Color,
	inputBackground: Color,
	dividerColor: Color,
	onValueChange: (String) -> Unit
) {
	Column(
		Modifier
			.fillMaxWidth()
			.background(cardBackground)
			.padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp),
		Arrangement.Top,
		Alignment.Start
	) {
		// Clipping before background rounds the fill's corners, and padding after background keeps
		// the 8dp inset inside the filled area.
		BasicTextField(
			value = value,
			onValueChange = onValueChange,
			modifier = Modifier
				.fillMaxWidth()
				.height(95.dp)
				.clip(RoundedCornerShape(4.dp))
				.background(inputBackground)
				.padding(8.dp),
			textStyle = TextStyle(
				color = primaryTextColor,
				fontSize = displayService.getFontSize(14f).sp
			),
			cursorBrush = SolidColor(InvoiceInfoRed),
			decorationBox = { innerTextField ->
				Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
					// The hint shows only while value is empty and disappears with the first typed
					// character.
					if (value.isEmpty()) {
						Text(
							text = "填写快递地址",
							color = placeholderColor,
							fontSize = displayService.getFontSize(14f).sp
						)
					}
					// The decoration box must call innerTextField exactly once; drawing it after
					// the placeholder keeps typed text and cursor above the hint.
					innerTextField()
				}
			}
		)

		HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
	}
}
