/*
 * Builds the price-tag editing section of the car-share screen. It stacks a horizontally scrolling
 * row of price-tag cards, a wrapping row of toggle chips, a description text box and a scrollable
 * row of action buttons, and adds a custom-text dialog on top. No state is kept here: every value
 * and checked flag comes in as a parameter, and every user action leaves through a callback, so
 * the caller owns the state and must pass new values to see a change. Cards are emitted by
 * shareCarPricetagItems. Chips go through the flag-based shareCarPricetagTags overload, which
 * builds a fixed tag list and its checked flags, then hands both to the list-based overload that
 * draws them.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.valrorio.shop.services.ShareCarMappedData
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.pages.shop.share.render.ShareTemplateFontFamily
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.PlatformTextStyle
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateNode
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateCss
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateDocument
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asString

/**
 * The two grouped sections share the F0F0F0 background, so the card row and the chips read as one
 * panel. The description box and the button row sit below that panel on the plain background.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShareCarPricetagComponent(
    modifier: Modifier,
    showCustomDialog: Boolean,
    customText: String,
    onCustomTextChange: (String) -> Unit,
    onCloseCustomDialog: () -> Unit,
    items: List<String>,
    listState: LazyListState,
    car: ShareCarMappedData,
    imageList: List<String>,
    activeIndex: Int,
    pricetagPrefix: String,
    onIndexChange: (Int) -> Unit,
    onCardCheckChange: () -> Unit, cardChecked: Boolean,
    onEnergyCheckChange: () -> Unit, energyChecked: Boolean,
    onHistoryCheckChange: () -> Unit, historyChecked: Boolean,
    onEngineCheckChange: () -> Unit, engineChecked: Boolean,
    onCloseDialog: () -> Unit,
    onOpenCustomDialog: () -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    onCustomHeadClick: () -> Unit,
    onCustomHeadLongClick: () -> Unit,
    onCustomTailClick: () -> Unit,
    onCustomTailLongClick: () -> Unit,
    onChangeText: () -> Unit,
    onCopyText: () -> Unit
) {
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
                .padding(top = 3.dp, bottom = 8.dp)
        ) {
            // An empty list swaps the whole card row for the placeholder, and no LazyRow is
            // composed. The chips below are still shown either way.
            if (items.isEmpty()) {
                ShareCarPricetagEmpty()
            } else {
                // The row has a fixed 238 dp height, so cards taller than that are cut off. The 30
                // dp start padding only insets the first card, and cards scroll under it.
                // listState is hoisted, so the caller can read or restore the scroll position.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(238.dp),
                    state = listState,
                    contentPadding = PaddingValues(start = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // customText is handed to every card as its dialogText. When the custom dialog
                    // changes that text, every card recomposes with it.
                    shareCarPricetagItems(
                        items, car, imageList, activeIndex, pricetagPrefix, onIndexChange, customText
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 2.dp, end = 10.dp),
                horizontalAlignment = Alignment.End
            ) {
                // Chips that don't fit wrap onto a new line. Each line is pushed to the end edge,
                // with 10 dp between chips and 8 dp between lines.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This calls the flag-based overload, which fixes the tag order and which
                    // flags go with which tags.
                    shareCarPricetagTags(
                        onCardCheckChange, cardChecked,
                        onEnergyCheckChange, energyChecked,
                        onHistoryCheckChange, historyChecked,
                        onEngineCheckChange, engineChecked,
                        onCloseDialog,
                        onOpenCustomDialog
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .padding(start = 15.dp, end = 15.dp, top = 15.dp)
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The field shows the caller's description, and each edit is forwarded to
            // onDescriptionChange.
            PricetagTextField(
                description,
                { onDescriptionChange(it) },
                "填写车辆介绍...",
                13f,
                R.color.color_000000,
                Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .padding(7.5.dp)
            )
        }
        // The row scrolls sideways, so the four buttons stay reachable on narrow screens. The
        // padding is applied after horizontalScroll, so it sits inside the scrolled content and
        // moves with it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 15.dp, end = 15.dp, top = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // Only the first two buttons carry a hint and a long-click callback. The last two
            // react only to a plain click.
            PricetagActionGroup(
                text = "自定义首文",
                hint = "长按自定义模板",
                onClick = onCustomHeadClick,
                onLongClick = onCustomHeadLongClick
            )
            PricetagActionGroup(
                text = "自定义尾文",
                modifier = Modifier.padding(start = 10.dp),
                hint = "长按自定义模板",
                onClick = onCustomTailClick,
                onLongClick = onCustomTailLongClick
            )
            PricetagActionGroup(
                text = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onChangeText
            )
            PricetagActionGroup(
                text = "复制文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onCopyText
            )
        }
    }
    // The dialog is composed only while showCustomDialog is true. Hiding it again depends on the
    // caller setting that flag back to false. The same close callback is passed in both of the
    // last two argument slots.
    if (showCustomDialog) {
        PricetagCustomTextDialog(customText, onCustomTextChange, onCloseCustomDialog, onCloseCustomDialog)
    }
}

/**
 * This is an extension on LazyListScope, so it can only be called inside a lazy list's content
 * block, as in the LazyRow above. Each card's text joins the prefix, the item name, a full-width
 * colon and car.last(name). A card counts as selected when its position equals activeIndex. An
 * activeIndex outside the list range therefore highlights no card. Tapping a card reports its
 * position, not its name.
 */
fun LazyListScope.shareCarPricetagItems(
    items: List<String>,
    car: ShareCarMappedData,
    imageList: List<String>,
    activeIndex: Int,
    pricetagPrefix: String,
    onIndexChange: (Int) -> Unit,
    dialogText: String
) {
    // The label counts from one over the item count. For example, index 2 of 12 items gives
    // "# 3/12".
    itemsIndexed(items = items) { index, name ->
        PricetagItem(
            text = "$pricetagPrefix${name}：${car.last(name)}",
            isSelected = activeIndex == index,
            onClick = { onIndexChange(index) },
            pricetagIndex = "# ${((index + 1).toString())}/${items.size}",
            dialogText = dialogText,
            pricetagImageList = imageList
        )
    }
}

// Renders each tag as a clickable chip; the tag text decides which callback runs.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.shareCarPricetagTags(
    onCardCheckChange: () -> Unit,
    onEnergyCheckChange: () -> Unit,
    onHistoryCheckChange: () -> Unit,
    onEngineCheckChange: () -> Unit,
    onCloseDialog: () -> Unit,
    onOpenCustomDialog: () -> Unit,
    tags: List<String>,
    tagSelected: List<Boolean>
) {
    // tags and tagSelected are matched by position. tagSelected must be at least as long as tags,
    // or reading the flag throws an index error.
    tags.forEachIndexed { index, tag ->
        val checked = tagSelected[index]
        Surface(
            modifier = Modifier.clip(RoundedCornerShape(3.dp)),
            shadowElevation = 0.dp,
            onClick = {
                when {
                    // The tag text is matched exactly. Any tag that matches none of the listed
                    // strings, such as "卡片", falls through to onCardCheckChange.
                    tag == "关闭规整" -> {
                        onCloseDialog()
                    }

                    tag == "自定义" -> {
                        onOpenCustomDialog()
                    }

                    tag == "环保车型" -> {
                        onEnergyCheckChange()
                    }

                    tag == "历史地址" -> {
                        onHistoryCheckChange()
                    }

                    tag == "选车引擎" -> {
                        onEngineCheckChange()
                    }

                    else -> {
                        onCardCheckChange()
                    }
                }
            }
        ) {
            // A checked tag gets the main colour for both its border and its text, and an
            // unchecked tag gets grey for both. "自定义" also gets a 3 dp border instead of 0.4 dp.
            // The Surface clips to the same 3 dp corner radius as the border.
            Text(
                text = tag,
                textAlign = TextAlign.Center,
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.W600,
                letterSpacing = 0.3.sp,
                fontSize = 12.sp,
                modifier = Modifier
                    .border(
                        if (tag == "自定义") 3.dp else 0.4.dp, if (checked) colorResource(R.color.xMainColor) else colorResource(
                            R.color.color_858585
                        ), RoundedCornerShape(3.dp))
                    .height(if (tag == "自定义") 25.dp else 25.dp)
                    .background(if (tag == "自定义") Color.White else Color.White)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = colorResource(if (checked) R.color.xMainColor else R.color.color_858585),
                maxLines = 1
            )
        }
    }
}

/**
 * This overload turns the four separate checked flags into the parallel lists the drawing overload
 * expects. It also fixes the order in which the chips appear.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.shareCarPricetagTags(
    onCardCheckChange: () -> Unit, cardChecked: Boolean,
    onEnergyCheckChange: () -> Unit, energyChecked: Boolean,
    onHistoryCheckChange: () -> Unit, historyChecked: Boolean,
    onEngineCheckChange: () -> Unit, engineChecked: Boolean,
    onCloseDialog: () -> Unit,
    onOpenCustomDialog: () -> Unit
) {
    // Adding, removing or reordering a tag here needs the same change in tagSelected below. The
    // strings must also keep matching the ones tested in the click branch, or a tag's click falls
    // through to the card callback.
    val tags = listOf("关闭规整", "自定义", "卡片", "环保车型", "历史地址", "选车引擎")
    // The first two entries are always false, so "关闭规整" and "自定义" are never drawn as checked. They
    // work as actions rather than toggles. For example, with energyChecked true, only "环保车型" at
    // index 3 is highlighted.
    val tagSelected = listOf(false, false, cardChecked, energyChecked, historyChecked, engineChecked)
    shareCarPricetagTags(
        onCardCheckChange, onEnergyCheckChange, onHistoryCheckChange, onEngineCheckChange, onCloseDialog,
        onOpenCustomDialog, tags, tagSelected
    )
}

