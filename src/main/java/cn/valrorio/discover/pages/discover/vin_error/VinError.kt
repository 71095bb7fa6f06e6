/*
 * Builds the Compose screen where a user submits a corrected car model for a VIN and sends it for
 * review. Four public entry points all lead to the private VinErrorScreen. That screen keeps one
 * state holder seeded from the route params and passes it to handler functions for picking a car,
 * editing remarks, adding, previewing and deleting photos, and submitting. The child composables
 * hold no state: they draw the values they are given and report taps through callbacks. The layout
 * has a nav bar, a scrolling middle column and a submit bar pinned at the bottom.
 */
package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import cn.valrorio.common.components.Icon
import kotlin.text.isBlank
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

// VIN码报错页面

internal val logger = Logger("DiscoverVinError")

private const val TAG = "[DiscoverVinError]"
/**
 * The cap is checked separately for each of the three photo lists, so the screen can hold up to
 * fifteen photos in all.
 */
private const val MAX_IMAGE_COUNT = 5
private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"
private const val ERROR_INFO_ROUTE = "pages/discover/vin_error/error_info"

/**
 * VIN error page entry; delegates to [DiscoverVinErrorVinErrorPage].
 */
@Composable
fun VinErrorVinErrorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Every public entry point lands on the same screen, so whichever name a router registers
    // shows identical UI with the same params and callbacks.
    DiscoverVinErrorVinErrorPage(params, onBack, onNavigate)
}

/**
 * Alias entry point that passes its arguments unchanged through DiscoverVinErrorVinErrorPage.
 */
@Composable
fun DiscoverVinErrorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    DiscoverVinErrorVinErrorPage(params, onBack, onNavigate)
}

/**
 * The only public function that calls the private VinErrorScreen directly; the other three entry
 * points route through it.
 */
@Composable
fun DiscoverVinErrorVinErrorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    VinErrorScreen(params, onBack, onNavigate)
}

/**
 * Alias entry point that forwards its three arguments without changing them.
 */
@Composable
fun VinErrorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    DiscoverVinErrorVinErrorPage(params, onBack, onNavigate)
}

// VIN correction page: the right car, the reason and three groups of proof photos, sent for
// review through onSubmitClick.
@Composable
private fun VinErrorScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
) {
    // The scope is tied to this composition, so any coroutine the image pickers or submit launch
    // on it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on params: a params map that is not equal to the previous one rebuilds the state from
    // scratch and drops the user's edits, while an equal map keeps the edits across
    // recompositions.
    val state = remember(params) { mutableStateOf(params.toVinErrorUiState()) }
    // Only onSubmitClick receives this flag; no code in this file reads it.
    val submitting = remember { mutableStateOf(false) }
    // A Unit key runs this effect once when the screen enters composition. The block must return
    // the DisposableEffectResult from carSystemEffect, and its dispose step runs when the screen
    // leaves.
    DisposableEffect(Unit) { carSystemEffect(state) }

    val bgWhite = colorResource(R.color.color_FFFFFF)
    val lineGray = colorResource(R.color.color_DCDCDC)
    val textDark = colorResource(R.color.color_333333)
    val textHint = colorResource(R.color.color_A9A9A9)
    val bgGray = colorResource(R.color.color_F0F0F0)
    val brandRed = colorResource(R.color.color_C40000)
    val white = colorResource(R.color.color_static_FFFFFF)
    // The navigation-bar inset comes in pixels and is converted to dp with the current density.
    val navBottom = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // Without a navigation bar the bottom bar falls back to fixed space. For example, with a zero
    // inset the box is 54 + 20 = 74dp tall with 6dp top and 10dp bottom padding, which leaves 58dp
    // for the 42dp button.
    val safeBottom = if (navBottom > 0.dp) navBottom else 20.dp
    val bottomPadding = if (navBottom > 0.dp) navBottom else 10.dp
    // Reading state.value here subscribes the whole screen, so any handler that replaces the value
    // triggers a recomposition with the new snapshot.
    val s = state.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(bgWhite),
    ) {
        // The right-hand text action opens the explanation page through openErrorInfo, using the
        // same onNavigate callback as the car picker.
        NavBar(
            title = "车型纠错",
            onBackClick = onBack,
            onRightClick = { openErrorInfo(onNavigate) },
            rightText = "纠错说明",
            rightTextColor = textDark,
        )
        // weight(1f) gives this column the height left between the nav bar and the submit bar, so
        // only the middle scrolls and the button stays pinned.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            HeaderBar(vin = s.vin, sectionColor = bgGray, dangerColor = brandRed)
            Column(modifier = Modifier.fillMaxWidth().background(bgWhite)) {
                // The failure-reason block appears only when errId is nonzero; with errId 0 the
                // screen starts directly at the car row.
                if (s.errId != 0) {
                    FailureReason(failReason = s.failReason, dangerColor = brandRed, sectionColor = bgGray, lineColor = lineGray)
                }
                // Tapping the row passes the state holder to openCarSystem along with onNavigate.
                CorrectCarRow(car = s.car, primaryTextColor = textDark, secondaryTextColor = textHint, lineColor = lineGray, onClick = { openCarSystem(onNavigate, state) })
                RemarkSection(remarks = s.remarks, primaryTextColor = textDark, secondaryTextColor = textHint, sectionColor = bgGray, lineColor = lineGray, onRemarksChange = { onRemarksChanged(state, it) })
                PhotoSectionTitle(primaryTextColor = textDark)
                // Each group is bound to its own list and its own set of handlers. The gray line
                // colour is passed both as the divider colour and as the add tile's border colour.
                PhotoGroup("特殊部位照片（能说明是这款车型的特殊配置的照片)", s.imgList1, textHint, bgGray, lineGray, lineGray, { onChooseImages1(state, scope) }, { onPreviewImage1(state, it) }, { onDeleteImage1(state, it) })
                PhotoGroup("行驶证 或 登记证 或 铭牌照片", s.imgList2, textHint, bgGray, lineGray, lineGray, { onChooseImages2(state, scope) }, { onPreviewImage2(state, it) }, { onDeleteImage2(state, it) })
                PhotoGroup("外观和内饰大概照片", s.imgList3, textHint, bgGray, lineGray, lineGray, { onChooseImages3(state, scope) }, { onPreviewImage3(state, it) }, { onDeleteImage3(state, it) })
                // This gap lets the last photo group scroll fully into view.
                Spacer(Modifier.height(100.dp))
            }
        }
        Column(modifier = Modifier.fillMaxWidth().background(bgWhite)) {
            HorizontalDivider(thickness = 0.5.dp, color = lineGray)
            // The bar grows with the bottom inset. For example, a 24dp inset gives 78dp of height,
            // minus 6dp top and 24dp bottom padding, which leaves 48dp for the 42dp button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp + safeBottom)
                    .padding(top = 6.dp, bottom = bottomPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The button spans 86.7% of the width, about 312dp on a 360dp-wide screen. Every
                // tap is passed to onSubmitClick together with the submitting flag.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.867f)
                        .height(42.dp)
                        .clip(CircleShape)
                        .background(brandRed)
                        .clickable { onSubmitClick(submitting, state, scope, onBack) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "提交审核", color = white, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Header bar showing the VIN centred and the points cost on the right.
@Composable
private fun HeaderBar(
    vin: String,
    sectionColor: Color,
    dangerColor: Color
) {
    // Fixed 45dp band with the VIN centred and a points label pinned to the right end.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(sectionColor)
    ) {
        // The 95dp padding on both sides keeps the centred VIN clear of the points label. On a
        // 360dp-wide screen the VIN gets 170dp on one line and is ellipsised past that.
        Text(
            text = vin,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 95.dp),
            color = colorResource(R.color.color_333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.coin),
                contentDescription = null,
                modifier = Modifier
                    .size(13.dp)
                    .padding(end = 5.dp)
            )
            // The points amount is fixed text and does not come from the UI state.
            Text(
                text = "200积分",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = dangerColor
            )
        }
    }
}

/**
 * Emits a heading and a bordered box as two siblings into the caller's Column, so they stack
 * vertically in that column.
 */
@Composable
private fun FailureReason(
    failReason: String,
    dangerColor: Color,
    sectionColor: Color,
    lineColor: Color
) {
    Text(
        text = "失败原因",
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 15.dp),
        color = dangerColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )

    // Modifier order matters here. The first padding acts as an outer margin, the background and
    // border then cover only the inset box, and the last padding spaces the text inside that
    // border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
            .background(sectionColor, RoundedCornerShape(2.5.dp))
            .drawHairlineBorder(lineColor, 2.5.dp)
            .padding(horizontal = 10.dp, vertical = 10.dp)
    ) {
        Text(
            text = failReason,
            color = dangerColor,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}

/**
 * Shows a placeholder in the hint colour at normal weight while carId is blank; once a car is
 * chosen, its carSystem text appears in bold dark text.
 */
@Composable
private fun CorrectCarRow(
    car: VinErrorCarInfo,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    lineColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "正确车型",
            color = primaryTextColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer pushes the car text and the arrow icon to the right end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // Long car names are limited to 240dp and two lines, then ellipsised.
        Text(
            text = if (car.carId.isBlank()) "请选择" else car.carSystem,
            modifier = Modifier
                .widthIn(max = 240.dp)
                .padding(end = 7.dp),
            color = if (car.carId.isBlank()) secondaryTextColor else primaryTextColor,
            fontSize = 14.sp,
            fontWeight = if (car.carId.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Icon("\ueac3", iconSize = 14f, iconColor = primaryTextColor)
    }
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 15.dp),
        thickness = 0.5.dp,
        color = lineColor
    )
}

/**
 * Renders the remarks heading and a text field whose contents come from the remarks argument.
 */
@Composable
private fun RemarkSection(
    remarks: String,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    sectionColor: Color,
    lineColor: Color,
    onRemarksChange: (String) -> Unit
) {
    Text(
        text = "说明理由",
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 15.dp),
        color = primaryTextColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
    // The field is controlled: it shows only the remarks passed in, so typed text appears only
    // after onRemarksChange writes it back into the state.
    BasicTextField(
        value = remarks,
        onValueChange = onRemarksChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .height(rememberRemarkHeight(remarks))
            .background(sectionColor, RoundedCornerShape(2.5.dp))
            .drawHairlineBorder(lineColor, 2.5.dp)
            .padding(7.5.dp),
        textStyle = TextStyle(
            color = primaryTextColor,
            fontSize = 13.sp,
            lineHeight = 19.sp
        ),
        decorationBox = { innerTextField ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Placeholder shown while no remark has been entered
                if (remarks.isBlank()) {
                    Text(
                        text = "填写理由",
                        color = secondaryTextColor,
                        fontSize = 13.sp
                    )
                }
                // The inner field is drawn after the placeholder, so typed text sits above it.
                // Because isBlank is true for spaces, a remark made only of whitespace keeps the
                // placeholder visible.
                innerTextField()
            }
        }
    )
}

/**
 * Plain heading above the three photo groups.
 */
@Composable
private fun PhotoSectionTitle(primaryTextColor: Color) {
    Text(
        text = "证明照片",
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 15.dp),
        color = primaryTextColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

// The photo section's composables: the group with its scrollable thumbnail row,
// a single photo tile with a delete control, and the dashed add-photo tile.
@Composable
private fun PhotoGroup(
    title: String,
    images: List<String>,
    secondaryTextColor: Color,
    sectionColor: Color,
    lineColor: Color,
    borderColor: Color,
    onAddClick: () -> Unit,
    onPreviewClick: (String) -> Unit,
    onDeleteClick: (Int) -> Unit
) {
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp,top = 10.dp,end = 15.dp),
        color = secondaryTextColor,
        fontSize = 13.sp
    )
    // The 70dp row minus 5dp top and 10dp bottom padding leaves 55dp, which matches the tile
    // height. Five 77dp tiles plus the trailing spacer are wider than most screens, so the row
    // scrolls horizontally.
    Row(
        Modifier
            .fillMaxWidth()
            .height(70.dp)
            .horizontalScroll(rememberScrollState())
            .padding(start = 15.dp,top = 5.dp,end = 15.dp,bottom = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Tiles have no keys, so they are matched by position. Delete reports the index, while
        // preview reports the url itself, which still works when two entries share a url.
        images.forEachIndexed { index, url ->
            PhotoItem(
                url = url,
                onPreviewClick = { onPreviewClick(url) },
                onDeleteClick = { onDeleteClick(index) }
            )
        }

        // The add tile is only offered while fewer than five photos are attached.
        if (images.size < MAX_IMAGE_COUNT) {
            AddPhotoItem(
                sectionColor = sectionColor,
                borderColor = borderColor,
                onClick = onAddClick
            )
        }

        // The trailing spacer lets the last tile scroll clear of the right edge.
        Spacer(
            Modifier
                .width(25.dp)
                .fillMaxHeight()
        )
    }

    HorizontalDivider(color = lineColor, thickness = 0.5.dp)
}

@Composable
private fun PhotoItem(
    url: String,
    onPreviewClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // Each tile is 73 by 55dp, and the 4dp end padding spaces it from the next tile.
    Box(
        modifier = Modifier
            .padding(start = 0.dp,top = 0.dp,end = 4.dp,bottom = 0.dp)
            .width(73.dp)
            .height(55.dp)
    ) {

        // The tile loads url.thumbnailUrl(), while a tap previews the plain url passed in.
        AsyncImage(
            model = url.thumbnailUrl(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onPreviewClick),
            contentScale = ContentScale.Fit
        )

        // The delete icon is drawn after the image, so it sits on top. Taps in its 15dp corner
        // reach it before the image's preview handler.
        Image(
            painter = painterResource(R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(15.dp)
                .clickable(onClick = onDeleteClick)
        )
    }
}

@Composable
private fun AddPhotoItem(
    sectionColor: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    // The 4dp start padding comes before the size and click modifiers, so the tap target is only
    // the 73 by 55dp tile and not the gap beside it.
    Box(
        modifier = Modifier
            .padding(start = 4.dp)
            .width(73.dp)
            .height(55.dp)
            .background(sectionColor)
            .dashedBorder(borderColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.add),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}
