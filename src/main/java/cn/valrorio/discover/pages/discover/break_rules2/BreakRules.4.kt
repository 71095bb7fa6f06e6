package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R
import cn.valrorio.discover.services.BreakRulesViolation
import cn.valrorio.discover.services.toBreakRulesResult

private val BreakRulesBlue = Color(0xFF2F81FF)

private val BreakRulesRed = Color(0xFFC40000)

private val BreakRulesTagBlue = Color(0xFFD4E7FF)

@Composable
fun DiscoverBreakRules2ResultPage(
        params: Map<String, Any?> = emptyMap(),
        onBack: () -> Unit = {}
) {
        // Keyed on params, so the result is parsed again only when a different or unequal map
        // arrives, not on every recomposition.
        val result = remember(params) { params.toBreakRulesResult() }
        // A blank plate falls back to the bare title; for example, prefix "粤" and number "B12345"
        // give "粤B12345 查询结果".
        val title =
                (result.licensePrefix + result.licenseNumber).let { plate ->
                        if (plate.isBlank()) "查询结果" else "$plate 查询结果"
                }

        // The NavBar stays fixed at the top. Only the weighted column below it scrolls.
        Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F0F0F0))) {
                NavBar(
                        title = title,
                        onLeftClick = onBack
                )
                // weight(1f) gives the scroll container a bounded height, which verticalScroll
                // needs. Because padding comes after verticalScroll, the 15dp inset sits inside
                // the scrolled content and scrolls with it.
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .weight(1f)
                                        .verticalScroll(rememberScrollState())
                                        .padding(15.dp)
                ) {
                        Column(
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(Color(0xFFFFF3F1))
                                                .padding(15.dp)
                        ) {
                                // A blank query time shows "--" instead of an empty label.
                                Text(
                                        text = "查询违章时间：${result.queryTime.takeIf { it.isNotBlank() } ?: "--"}",
                                        color = colorResource(id = R.color.color_333333),
                                        fontSize = displayService.getFontSize(14f).sp
                                )
                                Text(
                                        text = "注意：同一时间请勿重复查询，避免重复扣除积分。",
                                        color = BreakRulesRed,
                                        fontSize = displayService.getFontSize(12f).sp,
                                        modifier = Modifier.padding(top = 6.dp)
                                )
                        }

                        // Each item takes weight(1f), so the three summaries share the row width
                        // equally, with 8dp gaps between them.
                        Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                                BreakRulesSummaryItem(
                                        label = "违章条数",
                                        value = "${result.count}条",
                                        modifier = Modifier.weight(1f)
                                )
                                BreakRulesSummaryItem(
                                        label = "扣分总计",
                                        value = "${result.totalScore}分",
                                        modifier = Modifier.weight(1f)
                                )
                                BreakRulesSummaryItem(
                                        label = "罚款合计",
                                        value = "${result.totalPrice}元",
                                        modifier = Modifier.weight(1f)
                                )
                        }

                        // An empty list shows a placeholder instead of cards. The footer below is
                        // still drawn in both cases.
                        if (result.violations.isEmpty()) {
                                Text(
                                        text = "暂无违章记录",
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                                        color = colorResource(id = R.color.color_8B8B8B),
                                        fontSize = displayService.getFontSize(14f).sp,
                                        textAlign = TextAlign.Center
                                )
                        } else {
                                result.violations.forEachIndexed { index, violation ->
                                        BreakRulesViolationCard(
                                                index = index,
                                                violation = violation
                                        )
                                }
                        }

                        // This footer is always shown, whether or not any violations exist.
                        Text(
                                text = "没有更多查询单",
                                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(12f).sp,
                                textAlign = TextAlign.Center
                        )
                }
        }
}

/**
 * Shows the value above its label, both centred. The caller's modifier comes first, so its width
 * weight applies to the whole rounded tile.
 */
@Composable
private fun BreakRulesSummaryItem(
        label: String,
        value: String,
        modifier: Modifier = Modifier
) {
        Column(
                modifier =
                        modifier.clip(RoundedCornerShape(8.dp))
                                .background(colorResource(id = R.color.color_FFFFFF))
                                .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
                Text(
                        text = value,
                        color = BreakRulesBlue,
                        fontSize = displayService.getFontSize(13f).sp,
                        textAlign = TextAlign.Center
                )
                Text(
                        text = label,
                        color = Color(0xFF999999),
                        fontSize = displayService.getFontSize(12f).sp,
                        modifier = Modifier.padding(top = 6.dp),
                        textAlign = TextAlign.Center
                )
        }
}

/**
 * The index only affects the top gap. The first card gets 12dp to separate it from the summary
 * row, and later cards get 10dp.
 */
@Composable
private fun BreakRulesViolationCard(
        index: Int,
        violation: BreakRulesViolation
) {
        // Modifier order matters here. The first padding is an outer margin outside the clip and
        // the white background. The final padding is the inner 15dp inside that background.
        Column(
                modifier =
                        Modifier.fillMaxWidth()
                                .padding(top = if (index == 0) 12.dp else 10.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colorResource(id = R.color.color_FFFFFF))
                                .padding(15.dp)
        ) {
                Row(modifier = Modifier.fillMaxWidth()) {
                        // The weighted text column gets only the width left after the unweighted
                        // price column is measured. A long price therefore keeps its full width,
                        // and the address and description wrap or ellipsize instead.
                        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                                Text(
                                        text = violation.address,
                                        color = colorResource(id = R.color.color_333333),
                                        fontSize = displayService.getFontSize(15f).sp,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                        text = "违章时间：${violation.time}",
                                        color = colorResource(id = R.color.color_8B8B8B),
                                        fontSize = displayService.getFontSize(12f).sp,
                                        modifier = Modifier.padding(top = 5.dp)
                                )
                                Row(
                                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                ) {
                                        // Each tag in this row is drawn only when its field is
                                        // non-blank, so a violation with no type, points or
                                        // availability text shows an empty row.
                                        if (violation.type.isNotBlank()) {
                                                Text(
                                                        text = "${violation.type}罚单",
                                                        color = BreakRulesBlue,
                                                        fontSize = displayService.getFontSize(11f).sp,
                                                        modifier =
                                                                Modifier
                                                                        .clip(RoundedCornerShape(2.dp))
                                                                        .background(BreakRulesTagBlue)
                                                                        .padding(
                                                                                horizontal = 8.dp,
                                                                                vertical = 3.dp
                                                                        )
                                                )
                                        }
                                        if (violation.punish.isNotBlank()) {
                                                // The start padding comes before clip and
                                                // background, so the 10dp gap stays outside the pink
                                                // tag.
                                                Text(
                                                        text = "扣${violation.punish}分",
                                                        color = BreakRulesRed,
                                                        fontSize = displayService.getFontSize(14f).sp,
                                                        modifier =
                                                                Modifier
                                                                        .padding(start = 10.dp)
                                                                        .clip(RoundedCornerShape(2.dp))
                                                                        .background(Color(0xFFFFE6E6))
                                                                        .padding(
                                                                                horizontal = 8.dp,
                                                                                vertical = 3.dp
                                                                        )
                                                )
                                        }
                                        // Limited to one line so a long availability note cannot
                                        // push the row taller.
                                        if (violation.available.isNotBlank()) {
                                                Text(
                                                        text = violation.available,
                                                        color = colorResource(id = R.color.color_A9A9A9),
                                                        fontSize = displayService.getFontSize(11f).sp,
                                                        modifier = Modifier.padding(start = 10.dp),
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis
                                                )
                                        }
                                }
                                Text(
                                        text = violation.desc,
                                        color = colorResource(id = R.color.color_333333),
                                        fontSize = displayService.getFontSize(13f).sp,
                                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                                // The price is shown as given, with only the ￥ prefix and no
                                // number formatting.
                                Text(
                                        text = "￥${violation.price}",
                                        color = BreakRulesRed,
                                        fontSize = displayService.getFontSize(20f).sp,
                                        fontWeight = FontWeight.Bold
                                )
                                // Blank parts drop out before joining. For example, vio "3" with a
                                // blank subFen gives "违规记3分", and vio "3" with subFen "1" gives
                                // "违规记3分/副分1分". If both are blank the result is "" and the text
                                // below is skipped.
                                val pointText =
                                        listOf(
                                                violation.vio.takeIf { it.isNotBlank() }?.let { "违规记${it}分" } ?: "",
                                                violation.subFen.takeIf { it.isNotBlank() }?.let { "副分${it}分" } ?: ""
                                        )
                                                .filter { it.isNotBlank() }
                                                .joinToString("/")
                                if (pointText.isNotBlank()) {
                                        Text(
                                                text = pointText,
                                                modifier = Modifier.padding(top = 6.dp),
                                                color = colorResource(id = R.color.color_8B8B8B),
                                                fontSize = displayService.getFontSize(11f).sp,
                                                textAlign = TextAlign.End,
                                                maxLines = 2,
                                                overflow = TextOverflow.Ellipsis
                                        )
                                }
                        }
                }
                // This is an exact string match on "否". Any other value, including blank, shows no
                // image.
                if (violation.canProcess == "否") {
                        Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.End
                        ){
                                // The offset moves the drawn image up 10dp without changing its
                                // layout size, so it overlaps the content above while the row
                                // still reserves 20dp. FillBounds stretches the image to exactly
                                // 80x20dp regardless of its aspect ratio. A null
                                // contentDescription means accessibility services skip the image.
                                Image(
                                        modifier = Modifier
                                            .width(80.dp)
                                            .height(20.dp)
                                            .offset(0.dp, (-10).dp)
                                        ,
                                        painter = painterResource(id = R.drawable.img_issyxg),
                                        contentDescription = null,
                                        contentScale = ContentScale.FillBounds,
                                        alpha = 0.8f
                                )
                        }
                }
        }
}
