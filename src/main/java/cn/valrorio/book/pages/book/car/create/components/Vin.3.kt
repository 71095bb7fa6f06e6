package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService

// The VIN row with its press and click handling, the scan and car-details actions shown for
// private cars and trucks, the optional wholesale hint, and the divider below.
@Composable
private fun VinContent(
    modifier: Modifier,
    carVIN: String,
    carType: String,
    isWholesale: Boolean,
    showCarDetails: Boolean,
    onVinClick: () -> Unit,
    onScanVinClick: () -> Unit,
    onCarDetailsClick: () -> Unit,
) {
    // One interaction source is shared by the clickable and the pressed-state collector, so the
    // row background turns to the pressed color only for presses on this outer Box.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // The wholesale hint appears only while the VIN is blank, so typing any non-whitespace
    // character hides it; for retail cars it never appears.
    val hint = if (carVIN.isBlank() && isWholesale) "(批发必填项)" else ""
    Column(modifier = modifier.fillMaxWidth().background(color = colorResource(R.color.color_FFFFFF))) {
        // The click uses no indication, so the only press feedback is the background swap driven
        // by isPressed.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = displayService.getFontSize(41f).dp).background(color = colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF)).clickable(interactionSource = interactionSource, indication = null, onClick = { onVinClick() }),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = displayService.getFontSize(41f).dp).padding(start = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = "车架号", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Normal, style = createFormCompactTextStyle)
                }
                Row(modifier = Modifier.height(40.dp).weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // The VIN value takes the width left over after the label and the actions, and
                    // gets its constraints so it can fit the text to that width.
                    BoxWithConstraints(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        VinValue(carVIN, this@BoxWithConstraints)
                    }
                    // Scan and car-details actions exist only for these two car types; any other
                    // type gets a plain 15dp end spacer instead.
                    if (carType == "私家车" || carType == "卡车货车") {
                        // The scan row has its own clickable, so tapping the icon runs
                        // onScanVinClick rather than onVinClick.
                        Row(
                            modifier = Modifier.height(40.dp).padding(start = 10.dp, end = if (showCarDetails) 8.dp else 15.dp).clickable { onScanVinClick() },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(painter = painterResource(R.drawable.menu_takephoto2), contentDescription = null, modifier = Modifier.offset(x = if (showCarDetails) (-2).dp else 0.dp).size(26.dp), contentScale = ContentScale.Fit)
                        }
                        if (showCarDetails) {
                            Row(
                                modifier = Modifier.height(40.dp).pressEffectClickable(position = PressPosition.Right, endPadding = 15.dp) { onCarDetailsClick() },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(text = "配置详情", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, lineHeight = (displayService.getFontSize(14f) + 2f).sp, maxLines = 1, style = createFormCompactTextStyle)
                                Icon(unicode = "\ueac3", size = 14f, tint = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 3.dp))
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.width(15.dp))
                    }
                }
            }
            if (hint.isNotBlank()) {
                // The hint is aligned to the bottom-left of the Box and drawn over the row, so
                // showing it does not change the row height.
                Text(text = hint, modifier = Modifier.align(Alignment.BottomStart).padding(start = 15.dp, bottom = 0.dp), color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(10f).sp, fontWeight = FontWeight.Normal, style = createFormCompactTextStyle)
            }
        }
        // The divider is indented 15dp on both sides to line up with the label and the actions.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp), verticalAlignment = Alignment.Top) {
            Spacer(modifier = Modifier.weight(1f).height(0.5.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}
