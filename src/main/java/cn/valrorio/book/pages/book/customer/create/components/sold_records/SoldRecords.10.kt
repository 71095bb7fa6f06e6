package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// Draws one sold-record card: the header with name and duration,
// the cost and remarks block, and the money row.
@Composable
private fun SoldRecordCard(
    item: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    val name = item["name"].asString()
    val costMoney = item["costMoney"].asDouble()
    val saleMoney = item["saleMoney"].asDouble()
    val profitMoney = item["profitMoney"].asDouble()
    // Any non-zero value counts as approved, not only 1. recheck is only read when isAppr is true,
    // so a set recheck on an unapproved record shows nothing.
    val isAppr = item["isAppr"].asInt() != 0
    val recheck = item["recheck"].asInt() != 0
    val soldItemsText = item.soldItemsText()
    val duration = item.durationText()
    // Trimmed so that whitespace-only remarks fail the isNotBlank check below and the remarks line
    // is hidden.
    val remarks = item["remarks"].asString().trim()

    Column(modifier = modifier.fillMaxWidth()) {
        SoldRecordMetaRow(item = item)

        // The Box exists so the approval stamp can overlay the card rather than take layout space.
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.color_FFFFFF))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(35.dp)
                        .background(colorResource(R.color.color_8B8B8B))
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the name all width left after the duration. A long name is
                    // ellipsized while the duration keeps its natural width.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = duration,
                        modifier = Modifier.padding(start = 12.dp),
                        color = colorResource(R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Column(modifier = Modifier.fillMaxWidth()) {
                    if (soldItemsText.isNotBlank()) {
                        Text(
                            text = "成本项目：$soldItemsText",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, top = 10.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            lineHeight = 20.sp
                        )
                    }
                    // Remarks are capped at one line, whereas the cost-items line above may wrap
                    // to any number of lines.
                    if (remarks.isNotBlank()) {
                        Text(
                            text = remarks,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, top = 8.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            lineHeight = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The divider appears only when at least one of the optional lines above it is
                    // shown. Otherwise the header would be followed by a lone separator.
                    if (soldItemsText.isNotBlank() || remarks.isNotBlank()) {
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .height(1.dp)
                                .background(colorResource(R.color.color_F0F0F0))
                        )
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cost and income are grouped on the left and balance on the right.
                        // SpaceBetween on the parent row pushes the two groups apart.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MoneyText(text = "成本 ${formatAmount(costMoney)}元")
                            MoneyText(
                                text = "收入 ${formatAmount(saleMoney)}元",
                                modifier = Modifier.padding(start = 12.dp)
                            )
                        }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "结余 ${formatAmount(profitMoney)}元",
                                color = colorResource(R.color.color_279F45),
                                fontSize = getDisplayService().getFontSize(13f).sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )

                            Icon(
                                code = "\ueac3",
                                size = 14f,
                                color = colorResource(R.color.color_8B8B8B),
                                modifier = Modifier.padding(start = 6.dp)
                            )
                        }
                    }
                }
            }

            // Drawn after the card column inside the same Box, so the stamp sits on top of the
            // card, centred. When recheck is set, the second stamp image replaces the first.
            if (isAppr) {
                Image(
                    painter = painterResource(
                        id = if (recheck) R.drawable.approval2 else R.drawable.approval
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(56.dp)
                )
            }
        }
    }
}
