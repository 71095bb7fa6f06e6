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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * Card width and height both scale from POSTER_BASE_SCREEN_WIDTH, so the poster keeps a fixed
 * aspect ratio of about 1.415. For example, a base of 375 gives a 325 dp by 460 dp card.
 */
private val POSTER_CARD_WIDTH = (0.8666667f * POSTER_BASE_SCREEN_WIDTH).dp
private val POSTER_CARD_HEIGHT = (POSTER_BASE_SCREEN_WIDTH * 1.2266667f).dp
private val posterBlue = Color(0xff00458b)
private val posterText = Color(0xff333333)
/**
 * Entry 0 is the car-photo fallback below, so this list must never be empty.
 */
private val puzzleTabs = listOf(
    PuzzleTabItem(url = "https://download.carposter.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(url = "https://download.carposter.example/poster/puzzle/detection-02.png")
)

@Composable
fun DetectionPuzzlePosterTemplate1(
    info: PuzzleReportInfo,
    fontKai: TextStyle,
    state: PuzzleState
) {
    // The card has a fixed size. Every dp offset and width inside it assumes these bounds.
    Box(
        modifier = Modifier
            .width(POSTER_CARD_WIDTH)
            .height(POSTER_CARD_HEIGHT),
        contentAlignment = Alignment.TopStart
    ) {
        // The background is declared first so it draws beneath the content column. FillBounds
        // stretches it to the card even if its aspect ratio differs.
        AsyncImage(
            model = "https://download.carposter.example/app/report/puzzle-bg.png",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The offset shifts drawing by 92 dp without changing layout, so the column still
            // reserves its unshifted slot. Its 68% width must leave room for that shift inside the
            // card.
            Column(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.68f)
                    .align(Alignment.Start)
                    .offset(x = 92.dp)
                    .padding(top = 50.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "车况检测报告",
                    color = posterBlue,
                    fontSize = displayService.getFontSize(23f).sp,
                    fontWeight = FontWeight.Bold
                )
                // Line height equals font size, so the report number adds no extra leading above
                // the car row.
                Text(
                    text = "报告编号：${info.number}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = posterText,
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(11f).sp,
                    style = fontKai
                )
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Without a car photo the first tab image is shown instead
                    AsyncImage(
                        model = info.bill.carImage.first.ifBlank { puzzleTabs[0].url },
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 44.dp, height = 33.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Column(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .width(150.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The car name may wrap to two lines at most within the 150 dp column.
                        // Anything longer ends in an ellipsis.
                        Text(
                            text = carName(info),
                            color = posterBlue,
                            fontSize = displayService.getFontSize(11f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = displayService.getFontSize(13f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = fontKai
                        )
                        // VIN and first-licence lines are capped to one line each, so a long value
                        // cannot push the column taller.
                        Text(
                            text = "车架号：${info.bill.carVIN}",
                            modifier = Modifier.padding(top = 2.dp),
                            color = posterBlue,
                            fontSize = displayService.getFontSize(6f).sp,
                            lineHeight = displayService.getFontSize(6f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = fontKai
                        )
                        Text(
                            text = "首次上牌：${info.bill.firstLicenceDate}",
                            color = posterBlue,
                            fontSize = displayService.getFontSize(6f).sp,
                            lineHeight = displayService.getFontSize(6f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = fontKai
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The order accident, water, fire matches the three check sections further down.
                DetectionPuzzleResultItem(accidentImage(state), accidentTitle(state))
                DetectionPuzzleResultItem(waterImage(state), waterTitle(state))
                DetectionPuzzleResultItem(fireImage(state), fireTitle(state))
            }
            // This row and the section column below share the same width and offset, so their left
            // edges line up.
            Row(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.8f)
                    .offset(x = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.width(120.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "检测师：${info.detectionPerson}",
                            color = posterText,
                            fontSize = displayService.getFontSize(8f).sp,
                            lineHeight = displayService.getFontSize(8f).sp,
                            style = fontKai
                        )
                        AsyncImage(
                            model = identityImage(state),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .height(9.dp)
                                .width(40.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Text(
                        text = "检测日期：${info.detectionDate}",
                        color = posterText,
                        fontSize = displayService.getFontSize(8f).sp,
                        lineHeight = displayService.getFontSize(8f).sp,
                        style = fontKai
                    )
                }
                // SpaceBetween pushes this image to the row's right edge. The end padding keeps it
                // 20 dp inside.
                AsyncImage(
                    model = detectionTipImage(state),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .width(120.dp)
                        .height(36.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Column(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.8f)
                    .offset(x = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The water and fire sections pass 2, while the accident section relies on the
                // parameter's default.
                DetectionPuzzleAttrSection("事故车排查", firstItems(state.info.skeleton))
                DetectionPuzzleAttrSection("泡水车排查", firstItems(state.info.water), 2)
                DetectionPuzzleAttrSection("火烧车排查", firstItems(state.info.fire), 2)
            }
        }
    }
}
