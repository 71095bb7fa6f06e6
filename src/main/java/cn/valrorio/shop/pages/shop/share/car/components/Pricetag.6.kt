package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Button with a hint line under it. The hint line is always laid out, so groups line up whether or
 * not a hint is shown.
 */
@Composable
private fun PricetagActionGroup(
	text: String,
	modifier: Modifier = Modifier,
	hint: String = "-",
	onClick: () -> Unit,
	onLongClick: (() -> Unit)? = null
) {
	// A "-" hint is drawn transparent so its line still takes up space under the button.
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		PricetagActionButton(text, onClick = onClick, onLongClick = onLongClick)
		Text(
			text = hint,
			modifier = Modifier.padding(top = 1.dp),
			color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
			fontSize = getDisplayService().getFontSize(10f).sp
		)
	}
}

@Composable
private fun PricetagActionButton(
	text: String,
	modifier: Modifier = Modifier,
	backgroundColor: Color? = null,
	onClick: () -> Unit,
	onLongClick: (() -> Unit)? = null
) {
	val shape = RoundedCornerShape(4.dp)
	// One interaction source feeds both the click modifier and the pressed state below. With
	// indication set to null, the pressed background colour is the only press feedback, so both
	// must share this instance.
	val interactionSource = remember { MutableInteractionSource() }
	val pressed by interactionSource.collectIsPressedAsState()
	// Long-press handling is attached only when onLongClick is given; otherwise a plain click
	// modifier is used.
	val clickModifier = if (onLongClick == null) {
		Modifier.clickable(
			interactionSource = interactionSource,
			indication = null,
			onClick = onClick
		)
	} else {
		Modifier.combinedClickable(
			interactionSource = interactionSource,
			indication = null,
			onClick = onClick,
			onLongClick = onLongClick
		)
	}
	val buttonBackground = when {
		// The pressed color takes precedence over the button's own background.
		pressed -> colorResource(R.color.color_pressed)
		backgroundColor != null -> backgroundColor
		else -> colorResource(R.color.color_FFFFFF)
	}

	// Order matters here. Clip comes before background so the fill follows the rounded corners.
	// Clickable comes before padding so the whole 76x23 box, not just the text, reacts to touches.
	Row(
		modifier = modifier
			.width(76.dp)
			.height(23.dp)
			.clip(shape)
			.background(buttonBackground)
			.border(0.5.dp, colorResource(R.color.color_A9A9A9), shape)
			.then(clickModifier)
			.padding(horizontal = 2.dp),
		horizontalArrangement = Arrangement.Center,
		verticalAlignment = Alignment.CenterVertically
	) {
		// Text stays on one line and ends in an ellipsis so long labels fit the fixed width. Font
		// padding is turned off so the text stays vertically centred in the 23dp height.
		Text(
			text = text,
			color = colorResource(R.color.color_000000),
			fontSize = getDisplayService().getFontSize(11f).sp,
			lineHeight = getDisplayService().getFontSize(13f).sp,
			overflow = TextOverflow.Ellipsis,
			softWrap = false,
			maxLines = 1,
			style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
		)
	}
}

@Composable
private fun PricetagCustomTextDialog(
	value: String,
	onValueChange: (String) -> Unit,
	onDismiss: () -> Unit,
	onConfirm: () -> Unit
) {
	// The edited text is kept locally and reset whenever value changes.
	val draft = remember(value) { mutableStateOf(value) }
	AlertDialog(
		onDismissRequest = onDismiss,
		confirmButton = { pricetagCustomTextDialogLambda97(onValueChange, draft, onConfirm) },
		dismissButton = { pricetagCustomTextDialogLambda98(onDismiss) },
		title = { Text("自定义文字") },
		text = { pricetagCustomTextDialogLambda101(draft) }
	)
}
