/*
 * Draws one bill row of the customer list from a CustomerBillInfo plus a CustomerModel that holds
 * display flags, the batch-print selection and the operation callbacks. The top row puts the image
 * block, a text column and an optional batch-print checkbox side by side. The text column stacks
 * the model, the VIN or licence badge, the sales-expense pairs, and the total with a short bill-id
 * badge. Below the row comes either a thick separator band or a thin line followed, when
 * isAllOperate is set, by an operation bar. Clicks never change local state: they call methods on
 * model, so the row only reflects the model on the next recomposition.
 */
package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import org.json.JSONArray
import org.json.JSONObject

// BillItem of another version (it reads a CustomerModel that no file holds); nothing in the build calls it.

/**
 * 对齐 item_bill.xml 的数据：
 * - 车架号/车牌号
 * - 销售费用
 * - 首张图片
 * - 角标（车架号/车牌号、银行回账/抵车/零售、新车、猪图标、金融图标）
 */
@Composable
fun BillItem(
    bill: CustomerBillInfo,
    system: Boolean,
    limit: Boolean,
    position: Int,
    isAllOperate: Boolean,
    model: CustomerModel,
    modifier: Modifier = Modifier
) {
    // The sales-expense lines are computed from the model and the bill on every recomposition.
    val sales = model.salesExpenseRows(bill)

    // The system, limit and position parameters do not take part in the layout.
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // The text column and the spacer both have weight 1f, so the width left after the image
        // and the checkbox is split equally between them.
        Row(
            modifier = Modifier
                .padding(top = 10.dp, end = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // 图片区域（对齐 item_bill.xml 的三个 ImageView 叠加）
            BillImageBlock(
                item = bill,
                bigPic = model.bigPic,
                processLongImage = model.processLongImage
            )

            // 信息区域（对齐 item_bill.xml 的数据列）
            Column(
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp)
                    .weight(1f)
            ) {
                // The first text line is the vehicle model, drawn in the standard grey at 14 sp.
                Text(
                    text = bill.model,
                    fontSize = 14.sp,
                    color = colorResource(id = R.color.color_606060),
                )

                // bigPic chooses which VIN to show: newVin when set, oldVin otherwise.
                val vinVal = if (model.bigPic) bill.newVin else bill.oldVin
                val vinDisplay = vinVal
                // Without a VIN only one orange badge is shown: the licence, or the placeholder
                // text "首测车辆" when the licence is blank too.
                if (vinDisplay.isBlank()) {
                    Text(
                        text = bill.license.ifBlank { "首测车辆" },
                        fontSize = 14.sp,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .shadow(1.dp, shape = RoundedCornerShape(3.dp))
                            .clip(RoundedCornerShape(3.dp))
                            .background(colorResource(id = R.color.color_FF661A))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = colorResource(id = R.color.color_FFC586)
                    )
                } else {
                    // With a VIN, the VIN text and an optional licence badge sit side by side,
                    // aligned at the bottom.
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // minLines and maxLines are both 2, so the VIN always takes two lines of
                        // height and rows with short and long VINs line up.
                        Text(text = vinDisplay, fontSize = 14.sp, maxLines = 2, minLines = 2, color = colorResource(id = R.color.color_606060))
                        // The red licence badge is hidden when the licence is blank or contains
                        // either placeholder word, so placeholders never show next to a real VIN.
                        if (bill.license.isNotBlank() && !bill.license.contains("首测车辆") && !bill.license.contains("空")) {
                            Text(
                                text = bill.license,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .shadow(1.dp, shape = RoundedCornerShape(3.dp))
                                    .background(colorResource(id = R.color.color_F2E1E2), RoundedCornerShape(3.dp))
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                color = colorResource(id = R.color.color_FF1720)
                            )
                        }
                    }
                }

                // The block is skipped entirely for an empty list, so no extra top padding
                // appears.
                if (sales.isNotEmpty()) {
                    Column(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Lines are laid out two per row: five lines become [a, b], [c, d], [e],
                        // and the last row gets an empty second cell.
                        sales.chunked(2).forEach { row ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(text = row[0], fontSize = 14.sp, color = colorResource(id = R.color.color_606060), modifier = Modifier.weight(0.5f))
                                Spacer(modifier = Modifier.width(12.dp))
                                // getOrElse fills the missing second cell of an odd last row with
                                // "", so both cells keep their 0.5 weight and the columns stay
                                // aligned.
                                Text(text = row.getOrElse(1) { "" }, fontSize = 14.sp, color = colorResource(id = R.color.color_606060), modifier = Modifier.weight(0.5f))
                            }
                        }
                    }
                }

                // The row has a fixed height of 20 dp, so the total and the badge cannot grow it.
                Row(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .fillMaxWidth()
                        .height(20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "总计费用：${bill.amountFinger}", fontSize = 14.sp, color = colorResource(id = R.color.color_606060))
                    // Only the first 8 characters of billId are shown; shorter ids appear whole.
                    val showBill = bill.billId.take(8)
                    Row(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .shadow(1.dp, shape = RoundedCornerShape(3.dp))
                            .background(colorResource(id = R.color.color_FDF0E3), RoundedCornerShape(3.dp))
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    ) {
                        Text(text = showBill, fontSize = 14.sp, color = colorResource(id = R.color.color_ff8120))
                    }
                }
            }

            // This spacer takes half of the remaining width and pushes the checkbox to the end.
            Spacer(modifier = Modifier.weight(1f))
            // The 18 dp checkbox exists only in batch-print mode, and the 40 dp top padding moves
            // it down from the row's top edge.
            if (model.isBatchPrint) {
                Box(
                    modifier = Modifier
                        .padding(top = 40.dp)
                        .size(18.dp)
                        .background(
                            color = colorResource(id = R.color.white),
                            shape = RoundedCornerShape(4.dp)
                        )
                        .border(1.dp, colorResource(id = R.color.color_2B82FF), RoundedCornerShape(4.dp))
                        .clickable {
                            // The tap toggles the bill id inside the model; the tick appears only
                            // after batchPrintList reflects the change.
                            model.toggleBatchPrint(bill.id)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The tick is drawn when the bill's id is in batchPrintList, so selection
                    // state lives entirely in the model.
                    if (model.batchPrintList.contains(bill.id)) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = "check",
                            tint = colorResource(id = R.color.main_color),
                            modifier = Modifier.size(14.dp)
                        )
                    }
                }
            }
        }

        // 分割线：除最后一个和搜索模式外显示较粗好
        val showThickLine = !(bill.isLast && model.searchKeyword.isNotBlank())
        // The thin branch is taken only for the last bill while a search keyword is set. For
        // example, isLast true with keyword "abc" gives the thin line and, with isAllOperate, the
        // operation bar; every other row gets the thick band.
        if (showThickLine) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colorResource(id = R.color.color_EBEBEB))
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(12.dp)
                    .background(colorResource(id = R.color.color_F1F5F8))
            )
        } else {
            // The thin case always draws the 1 dp line; the operation bar under it is optional.
            Box(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colorResource(id = R.color.color_EBEBEB))
            )

            // The bar appears only when isAllOperate is set and the row is in the thin-line case,
            // meaning the last row during a search.
            if (isAllOperate) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(id = R.color.color_F6F6F6))
                ) {
                    // Each of the five Items only forwards its tap to the matching model
                    // operation.
                    Item(
                        text = "删除客户",
                        onClick = {
                            model.operateDeleteClick()
                        }
                    )
                    Item(
                        text = "导入车型",
                        onClick = {
                            model.operateImportCarClick()
                        }
                    )
                    Item(
                        text = "同步车型",
                        onClick = {
                            model.operateSyncCarClick()
                        }
                    )
                    Item(
                        text = "批量打印",
                        onClick = {
                            model.operateBatchPrintClick()
                        }
                    )
                    // Unlike the first four labels, the fifth label is read from the model.
                    Item(
                        text = model.operateView3text,
                        onClick = {
                            model.operateView3Click()
                        }
                    )
                }
                // A closing 1 dp line separates the operation bar from what follows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colorResource(id = R.color.color_EBEBEB))
                )
            }
        }
    }
}
