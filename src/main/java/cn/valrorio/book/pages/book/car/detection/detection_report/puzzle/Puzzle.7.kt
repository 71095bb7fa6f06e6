package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

/**
 * Card size scales with POSTER_BASE_SCREEN_WIDTH. A base of 375 gives a card of 325dp by 460dp.
 */
private val POSTER_CARD_WIDTH = (POSTER_BASE_SCREEN_WIDTH * 0.8666667f).dp
private val POSTER_CARD_HEIGHT = (POSTER_BASE_SCREEN_WIDTH * 1.2266667f).dp
private val posterBlue = Color(0xFF00458B)
private val posterText = Color(0xFF333333)
private val posterBlack = Color(0xFF000000)

/**
 * Index 0 is the fallback car image when carImage.first is blank, so this list must never be empty
 * and its first entry must stay a usable image.
 */
val puzzleTabs: List<PuzzleTabItem> = listOf(
    PuzzleTabItem(
        url = "https://assets.example/poster/puzzle/detection-01.png"
    ),
    PuzzleTabItem(
        url = "https://assets.example/poster/puzzle/detection-02.png"
    )
)

// 拼图检测海报模板
@Composable
fun detectionPuzzlePosterTemplate0Content(style: TextStyle, info: PuzzleReportInfo, state: PuzzleState, isAcceptHandNote: Boolean){
    // The fixed size matters because the percentage widths, dp offsets and paddings below all
    // assume this card size.
    Box(
        modifier = Modifier
        .width(POSTER_CARD_WIDTH)
        .height(POSTER_CARD_HEIGHT),
        contentAlignment = Alignment.TopStart
    ){

        // This is drawn first, so it sits under everything else. FillBounds stretches it to the
        // card size regardless of the image's own aspect ratio.
        AsyncImage(
            model = "https://assets.example/app/report/puzzle-bg.png",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            // align(Start) overrides the parent's CenterHorizontally. The offset moves only the
            // drawing, not the measured position, so content may extend 70dp past 78% of the card
            // width.
            Column(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.78f)
                    .align(Alignment.Start)
                    .offset(x = 70.dp)
                    .padding(top = 52.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "车况检测报告",
                    color = posterBlue,
                    fontSize = getDisplayService().getFontSize(24f).sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "报告编号：${info.number}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = posterText,
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    lineHeight = getDisplayService().getFontSize(10f).sp,
                    style = style
                )

                // 车辆图片和信息

                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 车辆图片为空时使用默认海报图
                    AsyncImage(
                        model = info.bill.carImage.first.ifBlank { puzzleTabs[0].url },
                        contentDescription = null,
                        modifier = Modifier
                            .size(56.dp, 42.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        contentScale = ContentScale.Crop
                    )

                    // The fixed 145dp width gives the single-line texts below a limit to ellipsize
                    // against. Without it they would widen the row instead.
                    Column(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .width(145.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = carName(info),
                            color = posterBlue,
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = getDisplayService().getFontSize(12f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = style
                        )
                        Text(
                            text = "车架号：${info.bill.carVIN}",
                            modifier = Modifier.padding(top = 1.dp),
                            color = posterBlue,
                            fontSize = getDisplayService().getFontSize(9f).sp,
                            lineHeight = getDisplayService().getFontSize(9f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = style
                        )
                        Text(
                            text = "首次上牌：${info.bill.firstLicenceDate}",
                            modifier = Modifier.padding(top = 1.dp),
                            color = posterBlue,
                            fontSize = getDisplayService().getFontSize(9f).sp,
                            lineHeight = getDisplayService().getFontSize(9f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = style
                        )
                    }
                }
            }

            // This title is centred by the outer column, unlike the left-aligned header block
            // above.
            Text(
                text = "检测结果判定：",
                modifier = Modifier.padding(start = 0.dp, top = 14.dp, end = 0.dp, bottom = 8.dp),
                color = posterText,
                fontSize = getDisplayService().getFontSize(12f).sp,
                lineHeight = getDisplayService().getFontSize(12f).sp,
                style = style,
            )

            // The three result items are centred as a group within 80% of the card width. Their
            // spacing comes from the items themselves.
            Row(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.8f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                DetectionPuzzleResultItem(accidentImage(state), accidentTitle(state))
                DetectionPuzzleResultItem(waterImage(state), waterTitle(state))
                DetectionPuzzleResultItem(fireImage(state), fireTitle(state))
            }

            // 主体内容
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
            ) {
                // The 40dp offset matches the 40dp start padding of the notes below, so both
                // blocks share one left edge.
                Column(
                    modifier = Modifier
                        .width(POSTER_CARD_WIDTH * 0.4747f)
                        .offset(x = 40.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // When isAcceptHandNote is true, the image loses 12dp of height and the row
                    // below gains 4dp of top padding. The net result is a column 8dp shorter, so
                    // the two values must change together.
                    AsyncImage(
                        model = detectionTipImage(state),
                        contentDescription = null,
                        modifier = Modifier
                            .width(145.dp)
                            .height(if (isAcceptHandNote) 50.dp else 62.dp),
                        alignment = Alignment.TopStart,
                        contentScale = ContentScale.Fit
                    )

                    Row(
                        modifier = Modifier.padding(top = if (isAcceptHandNote) 12.dp else 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "检测师：${info.detectionPerson}",
                            color = posterText,
                            fontSize = getDisplayService().getFontSize(10f).sp,
                            lineHeight = getDisplayService().getFontSize(10f).sp,
                            style = style
                        )
                        // The identity badge is boxed at 48dp by 12dp, and Fit scales it down to
                        // stay inside the line height of the inspector text.
                        AsyncImage(
                            model = identityImage(state),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .height(12.dp)
                                .width(48.dp),
                            contentScale = ContentScale.Fit
                        )
                    }

                    Text(
                        text = "检测日期：${info.detectionDate}",
                        modifier = Modifier.padding(top = 4.dp),
                        color = posterText,
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        lineHeight = getDisplayService().getFontSize(10f).sp,
                        style = style
                    )
                }

                // TopEnd pins this column to the right edge of the full-width box, and the
                // negative offset then pulls it 35dp inward.
                Column(
                    modifier = Modifier
                        .width(82.dp)
                        .align(Alignment.TopEnd)
                        .offset(x = (-35).dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // With a blank codeImg, an empty 72dp box holds the space so the caption below
                    // stays at the same height.
                    if (state.codeImg.isNotBlank()) {
                        AsyncImage(
                            model = state.codeImg,
                            contentDescription = null,
                            modifier = Modifier.size(72.dp),
                            contentScale = ContentScale.FillBounds
                        )
                    } else {
                        Box(modifier = Modifier.size(72.dp))
                    }
                    Text(
                        text = "扫码查看检测报告详情",
                        modifier = Modifier.padding(top = 4.dp),
                        color = posterText,
                        fontSize = getDisplayService().getFontSize(8f).sp,
                        lineHeight = getDisplayService().getFontSize(8f).sp,
                        style = style,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This 40dp start padding lines up with the detection column's 40dp offset above.
                Text(
                    text = "温馨提示：",
                    modifier = Modifier.padding(start = 40.dp),
                    color = posterBlack,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    style = style
                )
                Text(
                    text = "1. 此证书手写无效，车辆信息与车况信息仅供参考，请以实车为准；",
                    modifier = Modifier.padding(start = 40.dp, top = 2.dp),
                    color = posterBlack,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    style = style
                )
                // The width comes before the padding, so the 40dp sits inside the 75% width and
                // the text wraps within 0.75 × card width − 40dp.
                Text(
                    text = "2. 享90天回购保障的车辆请在销售合同中注明“享90天回购保障”，否则单独出具此证书不具备合同效力。",
                    modifier = Modifier
                        .width(POSTER_CARD_WIDTH * 0.75f)
                        .padding(start = 40.dp, top = 1.dp),
                    color = posterBlack,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    style = style
                )
            }
        }
    }
}
