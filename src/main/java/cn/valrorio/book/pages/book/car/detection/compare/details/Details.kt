/*
 * Shows a scrollable comparison of two inspection records for one checked item, built from the
 * loosely typed "item" entry of the page params. toCompareDetailItem and the as* converters turn
 * maps, JSONObject/JSONArray values or JSON text into CompareDetailItem, DetailsCompareEntry and
 * DetailsComparePerson, and fall back to empty values when fields are missing or malformed. The
 * page parses that item once per params value. If the item has no name, no type and no entries, it
 * shows a failure toast and calls onBack; otherwise it draws entry 0, an item-level result bar,
 * then entry 1. Each entry block picks its body by the item type, and image or video taps reach
 * onNavigate through a State holder, so the latest callback is always used.
 */
package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.State
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val ROUTE_VIDEO = "pages/common/video/video"

// Composable entry points that forward their parameters to the details page.
@Composable
fun Details(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarDetectionCompareDetailsDetailsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Same forwarding as Details. The modifier parameter is not passed, so the page gets its default
 * Modifier.
 */
@Composable
fun DetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarDetectionCompareDetailsDetailsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * A third alias with the same forwarding and the same default modifier.
 */
@Composable
fun CashbookCarDetectionCompareDetailsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarDetectionCompareDetailsDetailsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun BookCarDetectionCompareDetailsDetailsPage(
    params: Map<String, Any?> = mapOf(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Delegated with "by", so each read takes the newest onBack. The LaunchedEffect and the NavBar
    // therefore never call a stale lambda.
    val currentOnBack by rememberUpdatedState(onBack)
    // Kept as a State object rather than delegated. The click handlers run outside composition and
    // read navigator.value at tap time. Because the State instance stays the same across
    // recompositions, it is a stable key for the remembered lambdas below.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Parsing reruns only when params changes by equality. A null, non-record or unparseable
    // "item" yields an item with blank strings and no entries.
    val item = remember(params) {
        toCompareDetailItem(params["item"])
    }
    // True only when name, type and entries are all empty. An item with just a type, or just one
    // entry, still renders.
    val paramError = item.name.isBlank() && item.type.isBlank() && item.items.isEmpty()
    // Without usable params, report the error and leave the page
    LaunchedEffect(paramError) {
        // The effect runs on first composition and again whenever paramError flips. This check
        // keeps it from firing when the value becomes false.
        if (paramError) {
            Uni.showFailToast("\u9875\u9762\u53c2\u6570\u9519\u8bef")
            currentOnBack()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A blank item name falls back to a fixed escaped title literal.
        NavBar(
            title = item.name.ifBlank { "\u8be6\u60c5" },
            onBackClick = currentOnBack
        )
        // On a parameter error, only the NavBar is drawn until onBack takes effect.
        if (!paramError) {
            // weight(1f) gives the scrolling body all height below the NavBar. verticalScroll lets
            // both entry blocks and the result bar exceed the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
        // Entry 0 comes from entryAt(0). Its lambdas are remembered per item and State, so they
        // are rebuilt only when the parsed item changes.
        CompareDetailEntryBlock(
            label = "1\u68c0\u6d4b\u5e08/\u65e5\u671f",
            itemType = item.type,
            entry = item.entryAt(0),
            onPreviewImgClick = remember(item, currentOnNavigate) {
                { imageUrl -> onFirstImagePreview(item, currentOnNavigate, imageUrl) }
            },
            onVideoClick = remember(item, currentOnNavigate) {
                { onFirstVideoClick(item, currentOnNavigate) }
            }
        )
        // The bar sits between the two entries and uses the item-level status and color fields,
        // not either entry's own status.
        CompareDetailResultRow(
            status = item.status,
            color = item.color
        )
        // Entry 1 mirrors entry 0. When items has fewer than two elements, entryAt returns a
        // freshly constructed DetailsCompareEntry instead of failing.
        CompareDetailEntryBlock(
            label = "2\u68c0\u6d4b\u5e08/\u65e5\u671f",
            itemType = item.type,
            entry = item.entryAt(1),
            onPreviewImgClick = remember(item, currentOnNavigate) {
                { imageUrl -> onSecondImagePreview(item, currentOnNavigate, imageUrl) }
            },
            onVideoClick = remember(item, currentOnNavigate) {
                { onSecondVideoClick(item, currentOnNavigate) }
            }
        )
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Opens the image preview over all of entry 0's images, starting at the tapped one. showDelete and
 * delAuth are always false. An URL not found in imgList starts the preview at index 0.
 */
private fun onFirstImagePreview(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
    url: String,
) {
    val entry = item.entryAt(0)
    navigator.value.invoke(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to entry.imgList,
            "index" to entry.imageIndex(url),
            "showDelete" to false,
            "delAuth" to false,
        ),
    )
}

/**
 * Navigates only when entry 0 has a non-blank video URL. Otherwise the tap does nothing.
 */
private fun onFirstVideoClick(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    val videoUrl = item.entryAt(0).videoUrl
    if (videoUrl.isNotBlank()) {
        navigator.value.invoke(
            "pages/common/video/video",
            mapOf("url" to videoUrl),
        )
    }
}

/**
 * Same as onFirstImagePreview, but reads entry 1.
 */
private fun onSecondImagePreview(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
    url: String,
) {
    val entry = item.entryAt(1)
    navigator.value.invoke(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to entry.imgList,
            "index" to entry.imageIndex(url),
            "showDelete" to false,
            "delAuth" to false,
        ),
    )
}

/**
 * Same as onFirstVideoClick, but reads entry 1.
 */
private fun onSecondVideoClick(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    val videoUrl = item.entryAt(1).videoUrl
    if (videoUrl.isNotBlank()) {
        navigator.value.invoke(
            "pages/common/video/video",
            mapOf("url" to videoUrl),
        )
    }
}

/**
 * Draws one entry: a divider, the header row, another divider, then a body chosen by the item
 * type.
 */
@Composable
private fun CompareDetailEntryBlock(
    label: String,
    itemType: String,
    entry: DetailsCompareEntry,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
        EntryHeader(label = label, entry = entry)
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
        // The match is on the exact type string. For "车辆信息" and "事故判定", the preview and video
        // callbacks go unused. Any other value, including an empty one, falls through to
        // NormalEntryContent.
        when (itemType) {
            "车辆信息" -> VehicleInfoRow(entry = entry)
            "事故判定" -> DecideResultRow(entry = entry)
            else -> NormalEntryContent(
                itemType = itemType,
                entry = entry,
                onPreviewImgClick = onPreviewImgClick,
                onVideoClick = onVideoClick,
            )
        }
    }
}

/**
 * 对比条目头部行
 *
 * 标签 + 人员头像（有头像时）+ 人员姓名（有姓名时）+ 日期
 */
@Composable
private fun EntryHeader(label: String, entry: DetailsCompareEntry) {
  // The row has a fixed 50dp height and white background. Its children are laid out left to right
  // in the order below.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(colorResource(R.color.color_FFFFFF))
      .padding(start = 15.dp, end = 15.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // weight(1f) gives the label all leftover width, so the portrait, name and date are pushed to
    // the right edge.
    Text(
      text = label,
      modifier = Modifier.weight(1f),
      color = colorResource(R.color.color_454545),
      fontSize = displayService.getFontSize(14f).sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )

    // 头像：背景图 + 圆形裁剪的网络图片
    if (entry.person.portrait.isNotBlank()) {
      // The 12.5dp circular image sits centred inside a 14dp box over portrait_bg, which leaves a
      // thin ring of the background visible.
      Box(
        modifier = Modifier.size(14.dp),
        contentAlignment = Alignment.Center
      ) {
        Image(
          painter = painterResource(R.drawable.portrait_bg),
          contentDescription = null,
          modifier = Modifier.fillMaxSize()
        )
        AsyncImage(
          model = entry.person.portrait,
          contentDescription = null,
          modifier = Modifier
            .size(12.5.dp)
            .clip(CircleShape),
          contentScale = ContentScale.Crop
        )
      }
      Spacer(modifier = Modifier.width(5.dp))
    }

    // The name is capped at 85dp and cut with an ellipsis. Its trailing spacer appears only with
    // it, so a blank name leaves no gap.
    if (entry.person.name.isNotBlank()) {
      Text(
        text = entry.person.name,
        modifier = Modifier.widthIn(max = 85.dp),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(14f).sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      Spacer(modifier = Modifier.width(7.5.dp))
    }

    // The date is always drawn, even when empty, and is capped at 120dp.
    Text(
      text = entry.date,
      modifier = Modifier.widthIn(max = 120.dp),
      color = colorResource(R.color.color_000000),
      fontSize = displayService.getFontSize(14f).sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
}

/**
 * 车辆详细信息行
 *
 * 左侧名称占满剩余宽度，右侧内容最大宽度 220dp，超出以省略号显示。
 */
@Composable
private fun VehicleInfoRow(entry: DetailsCompareEntry) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(colorResource(R.color.color_FFFFFF))
      .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = entry.name,
      fontSize = displayService.getFontSize(14f).sp,
      fontWeight = FontWeight.Bold,
      color = colorResource(R.color.color_454545),
      modifier = Modifier.weight(1f),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    // The start padding is applied before widthIn, so the 220dp cap limits the text itself. The
    // whole child can reach 235dp.
    Text(
      text = entry.content,
      fontSize = displayService.getFontSize(14f).sp,
      fontWeight = FontWeight.Bold,
      color = colorResource(R.color.color_000000),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.padding(start = 15.dp).widthIn(max = 220.dp)
    )
  }
}

// Row of three decision items; an item is selected when the entry's result at its index is true.
@Composable
private fun DecideResultRow(entry: DetailsCompareEntry) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(
                    start = 7.5.dp,
                    end = 7.5.dp,
                    bottom = 10.dp,
                ),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // getOrNull(index) == true treats a missing or null slot as unselected. asBooleanList
        // already pads result to three slots.
        repeat(3) { index ->
            DecideResultItem(
                index = index,
                selected = entry.result.getOrNull(index) == true,
                modifier =
                    Modifier
                        .width(95.dp)
                        .height(90.dp)
                        .padding(top = 15.dp),
            )
        }
    }
}

@Composable
private fun DecideResultItem(
    index: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // The icon, the text and the text colour all depend only on index and selected, so the same
    // slot always looks the same for a given result.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(decideIcon(index, selected)),
            contentDescription = null,
            modifier = Modifier.size(45.dp),
        )
        Spacer(Modifier.height(12.5.dp))
        Text(
            text = decideText(index, selected),
            color = decideTextColor(selected),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun NormalEntryContent(
    itemType: String,
    entry: DetailsCompareEntry,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit,
) {
    // The order is fixed: title band, status selector, optional remarks, optional media grid.
    NormalEntryTitle(itemType = itemType, entry = entry)
    StatusSelectRow(itemType = itemType, status = entry.status)
    // The remarks block, with its "备注：" caption, is skipped entirely when remarks is blank.
    if (entry.remarks.isNotBlank()) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "备注：",
                modifier =
                    Modifier
                        .padding(start = 15.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            Text(
                text = entry.remarks,
                modifier =
                    Modifier
                        .padding(
                            start = 15.dp,
                            top = 4.dp,
                            end = 15.dp,
                        ),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(23f).sp,
            )
        }
    }
    // The grid appears when there are images or a video to show.
    if (entry.imgList.isNotEmpty() || entry.videoUrl.isNotBlank()) {
        EntryImageGrid(entry = entry, onPreviewImgClick = onPreviewImgClick, onVideoClick = onVideoClick)
    }
}

@Composable
private fun NormalEntryTitle(itemType: String, entry: DetailsCompareEntry) {
    // Grey band. The item type plus an arrow sits on the left, and the entry name with an optional
    // tip is stacked on the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The item type and the name both use entry.nameColor(), so they always share one colour.
        Text(
            text = "$itemType →",
            modifier = Modifier.padding(start = 25.dp, end = 10.dp),
            color = entry.nameColor(),
            fontSize = getDisplayService().getFontSize(18f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows only the text before the first "-" in the entry name. The rest appears below
            // as the tip.
            Text(
                text = entry.displayName(),
                modifier = Modifier.widthIn(max = 250.dp),
                color = entry.nameColor(),
                fontSize = getDisplayService().getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The tip line is added only when the name has text after a "-".
            if (entry.displayTip().isNotBlank()) {
                Text(
                    text = entry.displayTip(),
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .widthIn(max = 250.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
private fun StatusSelectRow(itemType: String, status: String) {
    // Exact type names decide the layout. Water/fire types show two options, all others show
    // three.
    val waterFire = itemType.isWaterFireType()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 5.dp, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Water/fire items offer only two options; spacers keep them centred
        if (waterFire) {
            Spacer(modifier = Modifier.width(40.dp))
        }
        // The "正常" option is selected only when status equals it exactly, with no trimming or case
        // folding.
        StatusOption("正常", status)
        if (!waterFire) {
            StatusOption("轻微", status)
        }
        // The last option always matches on "严重", and only its label changes to "异常" for
        // water/fire types. A water/fire entry whose status is "轻微" therefore shows no option
        // selected.
        StatusOption(
            "严重",
            status,
            label = if (waterFire) "异常" else "严重",
        )
        if (waterFire) {
            Spacer(modifier = Modifier.width(40.dp))
        }
    }
}

@Composable
private fun StatusOption(
    target: String,
    status: String,
    modifier: Modifier = Modifier,
    label: String = target
) {
    // An exact string comparison. A status with stray spaces selects nothing.
    val selected = status == target
    Row(
        modifier = modifier
            .width(112.5.dp)
            .height(45.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = if (selected) colorResource(R.color.color_000000) else colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Unselected options use one toggle icon. A selected "正常" uses its own check icon, and any
        // other selected target uses a third.
        Image(
            painter = painterResource(statusIcon(target, selected)),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}

@Composable
private fun EntryImageGrid(
    entry: DetailsCompareEntry,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit
) {
    // Lays media out in rows of three. Each tile is 107.5 by 80.5dp, with 10dp gaps between tiles
    // and rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(
                start = 15.dp,
                top = 5.dp,
                end = 15.dp,
                bottom = 10.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A non-blank video takes the slot after the images, marked by "__video__".
        val mediaItems = entry.imgList + if (entry.videoUrl.isBlank()) emptyList() else listOf("__video__")
        // Example: four images plus a video give five items, split into rows of three and two. The
        // video tile comes last in the second row.
        val rows = mediaItems.chunked(3)
        rows.forEach { row ->
            Row(
                modifier = Modifier.padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Image tiles pass their own URL to onPreviewImgClick. That URL later becomes the
                // start index of the preview.
                row.forEachIndexed { index, item ->
                    if (item == "__video__") {
                        VideoPreview(entry.videoUrl, onVideoClick)
                    } else {
                        AsyncImage(
                            model = item,
                            contentDescription = null,
                            modifier = Modifier
                                .width(107.5.dp)
                                .height(80.5.dp)
                                .clickable { onPreviewImgClick(item) },
                            contentScale = ContentScale.Crop
                        )
                    }
                    // No spacer after the last tile in a row, so rows stay flush to the start
                    // padding.
                    if (index != row.lastIndex) {
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun VideoPreview(videoUrl: String, onClick: () -> Unit) {
    // The box is clickable as a whole and has the same size as the image tiles, so the video lines
    // up in the grid.
    Box(
        modifier = Modifier
            .width(107.5.dp).height(80.5.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // Thumbnail is a frame snapshot produced by the OSS video processing query
        AsyncImage(
            model = "$videoUrl?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Drawn after the thumbnail, so the play icon is layered on top, centred.
        Image(
            painter = painterResource(R.drawable.audio_play),
            contentDescription = null,
            modifier = Modifier.size(30.dp)
        )
    }
}

@Composable
private fun CompareDetailResultRow(status: String, color: String) {
    // Only the exact status "一致" gets the "结果" prefix. Any other value, including an empty one, is
    // shown unchanged.
    val statusText = if (status == "一致") "结果$status" else status
    Box(
        modifier = Modifier
            .fillMaxWidth().height(30.dp)
            .background(compareStatusColor(color)),
        contentAlignment = Alignment.Center
    ) {
        Text(statusText, color = colorResource(R.color.color_FFFFFF), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun compareStatusColor(color: String): Color {
    // The value is trimmed and upper-cased first, so " green " and "#279f45" both match the first
    // branch. Blank or unknown values get the fallback grey resource.
    return when (color.trim().uppercase()) {
        "#279F45", "GREEN", "279F45" -> colorResource(R.color.color_279F45)
        "#DCA900", "DCA900", "YELLOW" -> colorResource(R.color.color_DCA900)
        "#C40000", "RED", "C40000" -> colorResource(R.color.color_C40000)
        else -> colorResource(R.color.color_A9A9A9)
    }
}

// MARK: - 辅助函数

private fun CompareDetailItem.entryAt(index: Int): DetailsCompareEntry = items.getOrElse(index) { DetailsCompareEntry() }

/**
 * Falls back to 0 when the URL is absent, so the preview always opens on a valid page when imgList
 * is non-empty.
 */
private fun DetailsCompareEntry.imageIndex(url: String): Int {
    val idx = imgList.indexOf(url)
    return if (idx >= 0) idx else 0
}

/**
 * Example: "Frame-left side" gives "Frame". A name without "-" is returned whole.
 */
private fun DetailsCompareEntry.displayName(): String = name.substringBefore("-")
/**
 * Example: "a-b-c" gives "b-c". A name without "-" gives "", which hides the tip line.
 */
private fun DetailsCompareEntry.displayTip(): String = name.substringAfter("-", "")
/**
 * Chosen from the entry status. Any status other than the two listed, including an empty one, gets
 * the third colour.
 */
private fun DetailsCompareEntry.nameColor(): Color = when (status) {
    "轻微" -> Color(0xFFDCA900)
    "严重" -> Color(0xFFC40000)
    else -> Color(0xFF45A945)
}

/**
 * An exact match against five fixed type names. Only these switch StatusSelectRow to the
 * two-option layout.
 */
private fun String.isWaterFireType(): Boolean = this == "泡水车" || this == "火烧车" || this == "重要部件" || this == "电气设备" || this == "启动路试"

/**
 * The unselected case is checked first, so the target only matters for a selected option.
 */
private fun statusIcon(target: String, selected: Boolean): Int = when {
    !selected -> R.drawable.toggle_bg2
    target == "正常" -> R.drawable.toggle_check2
    else -> R.drawable.toggle_check
}

/**
 * Index 0 and 1 have their own icons. Every other index, including 2, uses the last pair.
 */
private fun decideIcon(index: Int, selected: Boolean): Int = when (index) {
    0 -> if (selected) R.drawable.car_accident else R.drawable.car_accident2
    1 -> if (selected) R.drawable.car_water3 else R.drawable.car_water2
    else -> if (selected) R.drawable.car_fire3 else R.drawable.car_fire2
}

/**
 * The same index mapping as decideIcon, so the icons and texts of a slot always correspond.
 */
private fun decideText(index: Int, selected: Boolean): String = when (index) {
    0 -> if (selected) "非重大事故车" else "事故车"
    1 -> if (selected) "非泡水车" else "泡水车"
    else -> if (selected) "非火烧车" else "火烧车"
}

/**
 * Two fixed colours: one for a selected (true) slot, one for an unselected slot.
 */
private fun decideTextColor(selected: Boolean): Color = if (selected) Color(0xFF00458B) else Color(0xFFC40000)

// MARK: - 类型映射

private fun toCompareDetailItem(value: Any?): CompareDetailItem {
    // A null or unparseable value becomes an empty map. Every field then reads as "" and items as
    // empty, which triggers paramError on the page.
    val m = value.asRecord() ?: emptyMap<String, Any>()
    return CompareDetailItem(
        type = m["type"].asString(), name = m["name"].asString(), status = m["status"].asString(), color = m["color"].asString(),
        items = m["items"].asRecordList().map { toDetailsCompareEntry(it) },
    )
}

/**
 * Missing keys read as "" or empty lists. result is always three booleans, and imgList drops blank
 * entries.
 */
private fun toDetailsCompareEntry(m: Map<String, Any?>): DetailsCompareEntry {
    return DetailsCompareEntry(
        person = (m["person"].asRecord() ?: emptyMap()).toDetailsComparePerson(),
        date = m["date"].asString(), name = m["name"].asString(), content = m["content"].asString(),
        status = m["status"].asString(), result = m["result"].asBooleanList(),
        remarks = m["remarks"].asString(), imgList = m["imgList"].asStringList(),
        videoUrl = m["videoUrl"].asString(),
    )
}

// Helpers that read loose JSON-like values into typed records, strings, numbers and booleans.
private fun Map<String, Any?>.toDetailsComparePerson(): DetailsComparePerson {
    // A missing or non-record person becomes an empty map. This gives a blank name and portrait
    // and a userId of 0.
    return DetailsComparePerson(
        name = this["name"].asString(),
        userId = this["userId"].asLong(),
        portrait = this["portrait"].asString(),
    )
}

/**
 * Map keys are turned into strings with toString, and values are copied as they are. A String is
 * parsed as a JSON object, and parse failures return null instead of throwing.
 */
private fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { target ->
            forEach { entry -> target[entry.key.toString()] = entry.value }
        }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that are not records are dropped, so a list like [1, {...}] yields one record. A string
 * that is not a JSON array gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asRecord() }
        is JSONArray -> toListValue().mapNotNull { it.asRecord() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asRecord() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Text starting with "[" is parsed as a JSON array. Other text is split on commas: "a.jpg, ,b.jpg"
 * gives ["a.jpg", "b.jpg"]. Blank items are removed in every branch.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> map { it.asString() }.filter { it.isNotBlank() }
        is JSONArray -> toListValue().map { it.asString() }.filter { it.isNotBlank() }
        is String -> if (trim().startsWith("[")) {
            runCatching { JSONArray(this).toListValue().map { it.asString() }.filter { it.isNotBlank() } }
                .getOrDefault(emptyList())
        } else {
            split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
        else -> emptyList()
    }
}

/**
 * Example: "1,maybe" reads as [true, false] and is then padded to [true, false, false]. Extra
 * values beyond three are dropped.
 */
private fun Any?.asBooleanList(): List<Boolean> {
    val items = when (this) {
        is List<*> -> map { it.asBoolean() }
        is JSONArray -> toListValue().map { it.asBoolean() }
        is String -> if (trim().startsWith("[")) {
            runCatching { JSONArray(this).toListValue().map { it.asBoolean() } }.getOrDefault(emptyList())
        } else {
            split(",").map { it.trim().asBoolean() }
        }
        else -> emptyList()
    }
    // Always three slots, missing ones read as false.
    return List(3) { index -> items.getOrNull(index) ?: false }
}

/**
 * Numbers and booleans use toString, so 12 becomes "12" and 1.0 becomes "1.0". Maps, lists and
 * other types give the default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Whitespace-padded numeric text parses: " 42 " gives 42. Non-numeric text gives the default, and
 * true gives 1. Fractional numbers are truncated by toLong.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Numbers go through toInt first, so 0.5 reads as false. Text is trimmed and lower-cased before
 * matching. Unlisted words fall back to the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> default
        }
        else -> default
    }
}

/**
 * Nested objects and arrays are converted recursively, and JSONObject.NULL becomes a Kotlin null.
 * The linked map keeps the object's key iteration order.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

/**
 * Walks indices 0 until length() and applies the same conversions as toMapValue, so nested JSON
 * becomes plain maps and lists at every depth.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
        list += when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return list
}
