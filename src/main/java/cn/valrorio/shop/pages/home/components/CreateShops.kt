/*
 * Draws a modal dialog where the user picks one of two shop types, then opens the shop-creation
 * page. `CreateShops` holds the only state: the selected type index, 0 or 1. It passes that index
 * down to both `CreateShopTypeItem` rows, and each row compares it with its own `type` to decide
 * how it looks. Tapping a row writes its index back, so the next recomposition restyles both rows.
 * The confirm button reads the index last, closes the dialog and then navigates with parameters
 * built from it.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Help text shown under the first option row. The text is shown as it stands.
 */
private const val DEFAULT_SHOP_TIP = "默认店铺：具有店铺所有功能。当店铺成员对外分享车辆时将自动显示成员自己的联系方式。"

private const val MARKET_SHOP_TIP = "市场店铺：用于商家联盟或二手车市场。可以把联盟里或者二手车市场里其他商家的“默认店铺”同步到“市场店铺”里:当市场里的成员对外分享车辆时不显示分享人的联系方式，而显示“默认店铺”的联系方式。"

/**
 * Title and two lines for the comparison block. They are rendered in this order by three
 * `CreateShopTipText` calls below.
 */
private const val COMPARE_TIP_TITLE = "注:“默认店铺”和“市场店铺”的区别:"

private const val COMPARE_TIP_DEFAULT = "“默认店铺”里的成员对外分享时显示分享人自己的联系方式。"

private const val COMPARE_TIP_MARKET = "“市场店铺”里的成员对外分享时显示联盟里或二手车市场里各家“默认店铺”的联系方式。"

@Composable
fun CreateShops(
    onClose: () -> Unit = {},
    onNavigate: (url: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {

    // The overlay gets its own interaction source so it can pass `indication = null`. This means
    // the dimmed backdrop shows no ripple when tapped.
    val overlayInteractionSource = remember { MutableInteractionSource() }
    // 0: 默认店铺, 1: 市场店铺
    val selectedType = remember { mutableIntStateOf(0) }

    // A full-screen backdrop at 60% black. A tap anywhere on it that the card does not take calls
    // `onClose`.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(interactionSource = overlayInteractionSource, indication = null, onClick = { onClose.invoke() }),
        contentAlignment = Alignment.Center
    ) {

        // Separate source for the card so its no-op click handler also shows no ripple.
        val cardInteractionSource = remember { MutableInteractionSource() }

        // The card's `clickable` with an empty `onClick` consumes taps inside the card. Without
        // it, those taps would reach the backdrop's `clickable` and dismiss the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .wrapContentHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(interactionSource = cardInteractionSource, indication = null, onClick = {}),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "选择新建类型",
                color = colorResource(R.color.color_000000),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 25.dp, bottom = 20.dp),
                textAlign = TextAlign.Center,
                fontSize = getDisplayService().getFontSize(18f).sp
            )

            // Both rows receive the same `selectedType`, so only the row whose `type` equals it
            // renders as selected. The `onClick` lambdas only write the state; the highlight
            // change comes from recomposition.
            CreateShopTypeItem(
                type = 0,
                selectedType = selectedType.intValue,
                name = "默认店铺",
                tip = DEFAULT_SHOP_TIP,
                onClick = { selectedType.intValue = 0 }
            )

            CreateShopDivider()

            CreateShopTypeItem(
                type = 1,
                selectedType = selectedType.intValue,
                name = "市场店铺",
                tip = MARKET_SHOP_TIP,
                onClick = { selectedType.intValue = 1 }
            )

            CreateShopDivider()

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CreateShopTipText(COMPARE_TIP_TITLE)
                CreateShopTipText(COMPARE_TIP_DEFAULT)
                CreateShopTipText(COMPARE_TIP_MARKET)
            }

            // A 0.5dp full-width rule separating the tip block from the button row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )

            // Both buttons take `weight(1f)` while the 1dp separator keeps a fixed width. Each
            // button therefore gets half of the row width minus 1dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CreateShopButton(
                    text = "取消",
                    textColor = colorResource(R.color.color_000000),
                    modifier = Modifier.weight(1f),
                    onClick = { onClose.invoke() }
                )

                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(colorResource(R.color.color_F0F0F0))
                )

                // `onClose` runs before `onNavigate`, so the dialog is dismissed first. The index
                // maps to parameters as follows: 0 gives an empty map, and any other value, such
                // as 1 from the second row, gives `{"market": true}`.
                CreateShopButton(
                    text = "确定",
                    textColor = Color(0xFFC40000),
                    modifier = Modifier.weight(1f),
                    onClick = {
                        onClose.invoke()
                        onNavigate.invoke(
                            "pages/shop/manage/create/create",
                            if (selectedType.intValue == 0) emptyMap<String, Any?>() else mapOf("market" to true)
                        )
                    }
                )
            }
        }
    }
}

/**
 * Instead of a ripple, the row's own interaction source turns the background gray while a finger
 * is down. `isSelected` is plain equality, so a `selectedType` that matches no row leaves every
 * row unselected.
 */
@Composable
private fun CreateShopTypeItem(type: Int, selectedType: Int, name: String, tip: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val isSelected = type == selectedType

    // `background` comes before `clickable` and `padding`. This lets the pressed color fill the
    // padded area too, and makes that whole area tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isPressed) {
                    colorResource(R.color.color_DCDCDC)
                } else {
                    colorResource(R.color.color_FFFFFF)
                }
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(top = 10.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The inner content is 75% wide so it lines up with the tip text and with
        // `CreateShopDivider`, which use the same fraction.
        Row(
            modifier = Modifier.fillMaxWidth(0.75f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A fixed bold prefix placed before the type name. Only the name that follows
                // changes color when selected.
                Text(
                    text = "新建",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(20f).sp,
                    fontWeight = FontWeight.Bold
                )
                // The selected row's name turns red, 0xFFC40000, the same color as the confirm
                // button text.
                Text(
                    text = name,
                    modifier = Modifier.padding(start = 5.dp),
                    color = if (isSelected) Color(0xFFC40000) else colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(20f).sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The selected row shows the `toggle_check` drawable and the unselected row shows
            // `toggle_bg`. The image is decorative, so it has no content description.
            Image(
                painter = painterResource(if (isSelected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier.Companion.size(20.dp)
            )
        }

        // Tip text is scaled from 13f through the display service, like every font size in this
        // file.
        Text(
            text = tip,
            modifier = Modifier
                .fillMaxWidth(0.75f)
                .padding(top = 7.5.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

/**
 * Uses the same width, top padding, color and size as the tip inside `CreateShopTypeItem`, so the
 * comparison lines match the option tips.
 */
@Composable
private fun CreateShopTipText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth(0.75f)
            .padding(top = 7.5.dp),
        color = colorResource(R.color.color_A9A9A9),
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}

/**
 * The caller's modifier is applied first, so the `weight` from the parent Row comes before
 * `fillMaxHeight`, the pressed background and the click area. The pressed feedback works the same
 * way as in `CreateShopTypeItem`: the background turns gray while held, with no ripple.
 */
@Composable
private fun CreateShopButton(
    text: String,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // `fillMaxHeight` stretches each button to the Row's fixed 55dp, so the whole cell is tappable
    // rather than just the text.
    Row(
        modifier = modifier
            .fillMaxHeight()
            .background(
                if (isPressed) {
                    colorResource(R.color.color_DCDCDC)
                } else {
                    colorResource(R.color.color_FFFFFF)
                }
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(16f).sp
        )
    }
}

/**
 * A 1dp light line at 75% width, placed between the option rows and after the second row. It
 * aligns with their content column.
 */
@Composable
private fun CreateShopDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth(0.75f)
            .height(1.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}
