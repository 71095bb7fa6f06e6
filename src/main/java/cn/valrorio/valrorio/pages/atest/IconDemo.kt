/*
 * Shows a demo page that lays out a fixed list of icon-font glyphs in a grid, each with its name
 * underneath. IconDemoPage resolves the colors once and passes them down. It wraps a title, a
 * divider and IconGrid inside a single IconDemoCard. IconGrid splits iconTestItems into rows of
 * five, and IconGridItem draws each glyph with the shared Icon component above its label. The only
 * state involved is the scroll position, which rememberScrollState keeps, and the only outward
 * action is the back callback.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

@Composable
fun IconDemoPage(onBack: () -> Unit) {
    // The colors are resolved here and passed down as plain parameters, so the private helpers
    // never read resources themselves. pageBg and dividerColor use the same resource, so the
    // divider has the same color as the page behind the card.
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val cardBorder = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_000000)
    val dividerColor = colorResource(R.color.color_F0F0F0)
    val iconColor = colorResource(R.color.color_333333)
    val labelColor = colorResource(R.color.color_606060)

    // The outer Column holds the NavBar and the scrolling area. Only the inner Column scrolls, so
    // the NavBar stays in place at the top while the icons move.
    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        // onBack is forwarded unchanged as the NavBar's back handler. This page adds no navigation
        // logic of its own.
        NavBar("图标", onBackClick = onBack)

        // fillMaxSize comes before verticalScroll in this chain, so the scroll viewport gets the
        // height left under the NavBar. The card inside can then be taller than that space and
        // scroll within it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBg)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            IconDemoCard(cardBg = cardBg, cardBorder = cardBorder) {
                Text(
                    text = "iconfont",
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    color = titleColor,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 15.dp)
                )
                // The divider is a 1dp-high, full-width Box filled with dividerColor. The 15dp
                // bottom padding on the title and the 10dp Spacer below set the gaps on either
                // side of it.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
                Spacer(modifier = Modifier.height(10.dp))
                IconGrid(
                    items = iconTestItems,
                    iconColor = iconColor,
                    labelColor = labelColor
                )
            }
            // Adds 200dp of empty, scrollable space below the card, so the end of the grid can be
            // scrolled higher than the bottom edge of the viewport.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

@Composable
private fun IconDemoCard(
    cardBg: androidx.compose.ui.graphics.Color,
    cardBorder: androidx.compose.ui.graphics.Color,
    content: @Composable () -> Unit
) {
    // The order of the modifiers sets the layout. The first padding is the outer margin, with no
    // bottom margin. shadow, background and border all use the same 12dp rounded shape, so their
    // outlines line up. The last padding is the inner spacing. Example: on a 360dp-wide parent the
    // card is 330dp wide and its content gets 300dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(10.dp, shape = RoundedCornerShape(12.dp))
            .background(cardBg, shape = RoundedCornerShape(12.dp))
            .border(1.dp, cardBorder, shape = RoundedCornerShape(12.dp))
            .padding(15.dp)
    ) {
        // The caller's content runs inside this Column, so its children stack vertically in the
        // order they are written.
        content()
    }
}

/**
 * Lays out items row by row, five per row, in list order. Rows are 6dp apart and cells within a
 * row are 6dp apart. Example: 12 items become rows of 5, 5 and 2.
 */
@Composable
private fun IconGrid(
    items: List<IconTestItem>,
    iconColor: androidx.compose.ui.graphics.Color,
    labelColor: androidx.compose.ui.graphics.Color
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // chunked(5) keeps the list order and puts any remainder in the final, shorter row. An
        // empty list gives no rows, so the Column stays empty.
        items.chunked(5).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each cell gets weight 1f, so every cell takes an equal share of the width left
                // after the gaps. Example: five cells with four 6dp gaps in a 300dp row each get
                // (300 − 24) / 5 = 55.2dp.
                row.forEach { item ->
                    IconGridItem(
                        item = item,
                        iconColor = iconColor,
                        labelColor = labelColor,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Fill the last row so every cell keeps the same width
                repeat(5 - row.size) {
                    // spacedBy also puts gaps between these Spacers, so a short row always has
                    // five children and four gaps, just like a full row. Example: a row of 2 adds
                    // 3 Spacers, and its cells stay 55.2dp wide.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws one cell: the glyph with its name centered below it. The modifier parameter carries the
 * Row's weight from IconGrid. The vertical padding is added after the caller's modifier, so the
 * weight still sets the cell width.
 */
@Composable
private fun IconGridItem(
    item: IconTestItem,
    iconColor: androidx.compose.ui.graphics.Color,
    labelColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier
) {
    // The 6dp top and bottom padding adds to IconGrid's 6dp row spacing. Example: the bottom of
    // one label and the top of the next row's icon end up 6 + 6 + 6 = 18dp apart.
    Column(
        modifier = modifier.padding(top = 6.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // item.symbol is passed through as-is, and every icon uses the same iconSize of 20f and
        // the same iconColor, so only the glyph changes from cell to cell.
        Icon(
            symbol = item.symbol,
            iconSize = 20f,
            iconColor = iconColor
        )
        // fillMaxWidth makes the text as wide as the cell, so TextAlign.Center centers it within
        // that width. Longer names wrap onto a second line, and anything past two lines is cut off
        // by the default overflow.
        Text(
            text = item.name,
            fontSize = getDisplayService().getFontSize(8f).sp,
            color = labelColor,
            textAlign = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Each entry pairs a display name with the symbol string that is handed to Icon. Because the list
 * is a private top-level value, it is built once rather than on every recomposition. Its order is
 * the grid order, left to right and top to bottom, five per row. Adding or removing an entry moves
 * every later entry within the grid.
 */
private val iconTestItems = listOf(
    IconTestItem("revoke", "\ue603"),
    IconTestItem("reset", "\ue627"),
    IconTestItem("mosaic1", "\ue632"),
    IconTestItem("mosaic2", "\ue641"),
    IconTestItem("mosaic", "\ue613"),
    IconTestItem("crop", "\uea34"),
    IconTestItem("refersh", "\ue611"),
    IconTestItem("code-input", "\ueae2"),
    IconTestItem("percentage", "\uea81"),
    IconTestItem("keyboard-filled", "\ueb0d"),
    IconTestItem("keyboard-outline", "\ueb1f"),
    IconTestItem("to-left", "\ueae0"),
    IconTestItem("loading", "\ue614"),
    IconTestItem("check", "\uea80"),
    IconTestItem("plus", "\uea7e"),
    IconTestItem("minus", "\uea7f"),
    IconTestItem("signature", "\ue600"),
    IconTestItem("toggle-on", "\ue83b"),
    IconTestItem("toggle-off", "\ue926"),
    IconTestItem("nums", "\uea50"),
    IconTestItem("qrcode", "\uea68"),
    IconTestItem("download-cloud", "\uead2"),
    IconTestItem("download", "\uead4"),
    IconTestItem("upload", "\uead6"),
    IconTestItem("upload-cloud", "\uead7"),
    IconTestItem("radio", "\ue71f"),
    IconTestItem("close", "\uea7d"),
    IconTestItem("time-filled", "\uead3"),
    IconTestItem("time-outline", "\uead5"),
    IconTestItem("timer-filled", "\ueb14"),
    IconTestItem("timer-outline", "\ueb26"),
    IconTestItem("text-outline", "\uea44"),
    IconTestItem("pen-filled", "\uea37"),
    IconTestItem("edit-filled", "\uea38"),
    IconTestItem("pen-outline", "\uea48"),
    IconTestItem("edit-outline", "\uea4f"),
    IconTestItem("histogram-filled", "\ueaee"),
    IconTestItem("pie-filled", "\ueaef"),
    IconTestItem("area-filled", "\ueaf0"),
    IconTestItem("area-outline", "\ueaf1"),
    IconTestItem("pie-outline", "\ueaf3"),
    IconTestItem("histogram-outline", "\ueaf5"),
    IconTestItem("back", "\uea49"),
    IconTestItem("code", "\uea53"),
    IconTestItem("drag", "\uea54"),
    IconTestItem("arrow-bottom", "\ueab5"),
    IconTestItem("arrow-top", "\ueab6"),
    IconTestItem("scan-outline", "\uea67"),
    IconTestItem("waves-outline", "\uea70"),
    IconTestItem("double-right", "\ueaa7"),
    IconTestItem("double-left", "\ueab1"),
    IconTestItem("invert-left", "\ueab2"),
    IconTestItem("invert-right", "\ueab3"),
    IconTestItem("arrow-left", "\ueab4"),
    IconTestItem("arrow-right", "\ueac3"),
    IconTestItem("to-bottom", "\ueacc"),
    IconTestItem("to-top", "\ueace"),
    IconTestItem("handright-filled", "\ueae3"),
    IconTestItem("handright-outline", "\ueae6"),
    IconTestItem("double-bottom", "\uee5b"),
    IconTestItem("double-top", "\uee5c"),
    IconTestItem("starhalf-filled", "\ue8c6"),
    IconTestItem("star-filled", "\ue9a2"),
    IconTestItem("navigation-filled", "\uee1f"),
    IconTestItem("users-outline", "\ue62f"),
    IconTestItem("headset-filled", "\ueafa"),
    IconTestItem("headset-outline", "\ueafc"),
    IconTestItem("call-outline", "\ueb43"),
    IconTestItem("call-filled", "\ueb4e"),
    IconTestItem("comment-filled", "\ueb60"),
    IconTestItem("comment-outline", "\ueb61"),
    IconTestItem("trigonup-filled", "\ueb6d"),
    IconTestItem("rotate-filled", "\ueb74"),
    IconTestItem("rotate-outline", "\ueb75"),
    IconTestItem("sort-outline", "\ueb76"),
    IconTestItem("sort-filled", "\ueb78"),
    IconTestItem("trigondown-filled", "\ueba8"),
    IconTestItem("shop-outline", "\uec1e"),
    IconTestItem("shop-filled", "\uec20"),
    IconTestItem("zoomout-outline", "\uec45"),
    IconTestItem("zoomin-outline", "\uec46"),
    IconTestItem("zoomin-filled", "\uec47"),
    IconTestItem("zoomout-filled", "\uec48"),
    IconTestItem("label-outline", "\uec51"),
    IconTestItem("tag-outline", "\uec52"),
    IconTestItem("system-outline", "\uec53"),
    IconTestItem("label-filled", "\uec55"),
    IconTestItem("func-filled", "\uec57"),
    IconTestItem("setting-outline", "\uec58"),
    IconTestItem("setting-filled", "\uec5c"),
    IconTestItem("save-outline", "\uec60"),
    IconTestItem("pic-outline", "\uec62"),
    IconTestItem("search-outline", "\uec64"),
    IconTestItem("eyeopen-outline", "\uec65"),
    IconTestItem("search-filled", "\uec67"),
    IconTestItem("eyeopen-filled", "\uec6b"),
    IconTestItem("male-outline", "\uec6c"),
    IconTestItem("save-filled", "\uec6d"),
    IconTestItem("pic-filled", "\uec70"),
    IconTestItem("more-outline", "\uec71"),
    IconTestItem("more-filled", "\uec73"),
    IconTestItem("heart-filled", "\uec77"),
    IconTestItem("heart-outline", "\uec79"),
    IconTestItem("delete-filled", "\uec84"),
    IconTestItem("delete-outline", "\uec85"),
    IconTestItem("camera-outline", "\uec88"),
    IconTestItem("bookmark-outline", "\uec89"),
    IconTestItem("camera-filled", "\uec8a"),
    IconTestItem("bookmark-filled", "\uec8d"),
    IconTestItem("flipcamera-filled", "\ued5b"),
    IconTestItem("flipcamera-outline", "\ued5f"),
    IconTestItem("sharing-outline", "\ued83"),
    IconTestItem("sharing-filled", "\ued84"),
    IconTestItem("navigation-outline", "\uee0f"),
    IconTestItem("local-filled", "\uee21"),
    IconTestItem("local-outline", "\uee2d"),
    IconTestItem("localpin-filled", "\uee35"),
    IconTestItem("localpin-outline", "\uee37"),
    IconTestItem("folderopen-outline", "\ue6e7"),
    IconTestItem("folderopen-filled", "\ue773"),
    IconTestItem("folderclose-outline", "\ue785"),
    IconTestItem("folderclose-filled", "\ue789"),
    IconTestItem("harm-outline", "\ue820"),
    IconTestItem("harm-filled", "\ue823"),
    IconTestItem("protect-outline", "\ue824"),
    IconTestItem("protect-filled", "\ue827"),
    IconTestItem("cartadd-outline", "\ue85c"),
    IconTestItem("cartdel-outline", "\ue85d"),
    IconTestItem("cartdel-filled", "\ue85f"),
    IconTestItem("cartadd-filled", "\ue860"),
    IconTestItem("mallbag-filled", "\ue875"),
    IconTestItem("mallbag-outline", "\ue876"),
    IconTestItem("gift-outline", "\ue878"),
    IconTestItem("gift-filled", "\ue87c"),
    IconTestItem("financing-outline", "\ue87e"),
    IconTestItem("financing-filled", "\ue882"),
    IconTestItem("calculator-filled", "\ue8a5"),
    IconTestItem("calculator-outline", "\ue8a6"),
    IconTestItem("trademark-outline", "\uea21"),
    IconTestItem("trademark-filled", "\uea22"),
    IconTestItem("success-outline", "\uea23"),
    IconTestItem("success-filled", "\uea25"),
    IconTestItem("reducesquare-outline", "\uea27"),
    IconTestItem("reducecircle-outline", "\uea28"),
    IconTestItem("morethen-outline", "\uea2d"),
    IconTestItem("info-outline", "\uea2e"),
    IconTestItem("help-outline", "\uea2f"),
    IconTestItem("morethen-filled", "\uea30"),
    IconTestItem("info-filled", "\uea31"),
    IconTestItem("help-filled", "\uea33"),
    IconTestItem("check-filled", "\uea3f"),
    IconTestItem("closecircle-outline", "\uea40"),
    IconTestItem("attention-outline", "\uea41"),
    IconTestItem("check-outline", "\uea42"),
    IconTestItem("closecircle-filled", "\uea43"),
    IconTestItem("attention-filled", "\uea45"),
    IconTestItem("addsquare-outline", "\uea4a"),
    IconTestItem("addcircle-outline", "\uea4b"),
    IconTestItem("addsquare-filled", "\uea4c"),
    IconTestItem("addcircle-filled", "\uea4d"),
    IconTestItem("volumenotice-outline", "\ueabb"),
    IconTestItem("volumemute-outline", "\ueabc"),
    IconTestItem("volumenotice-filled", "\ueabd"),
    IconTestItem("volumemute-filled", "\ueabf"),
    IconTestItem("voice-outline", "\ueac4"),
    IconTestItem("replay-outline", "\ueac9"),
    IconTestItem("voice-filled", "\ueaca"),
    IconTestItem("replay-filled", "\ueacd"),
    IconTestItem("play-outline", "\ueade"),
    IconTestItem("play-filled", "\ueadf"),
    IconTestItem("pause-outline", "\ueae5"),
    IconTestItem("pause-filled", "\ueae9"),
    IconTestItem("music-outline", "\ueaea"),
    IconTestItem("music-filled", "\ueaed"),
    IconTestItem("movie-outline", "\ueaf2"),
    IconTestItem("movie-filled", "\ueaf4")
)
