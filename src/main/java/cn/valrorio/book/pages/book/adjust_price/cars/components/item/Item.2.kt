package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage

fun itemDoNothing() {}

// Closed bills cannot be selected; a toast is shown instead.
fun itemSelectOrToast(bill: Bill, select: () -> Unit) {
    // For a closed bill, select is never called.
    if (bill.closed) Uni.showToast("无法选择已封账车辆！") else select()
}

@Composable
private fun CoverBlock(bill: Bill, memberRole: String) {
    val vinOrLicense = bookBillItemService.getVinOrLicense(bill,false)

    // The box is the same size as the cover, so aligned overlays land on the cover's corners. 64.5
    // is 86 × 0.75, which gives a 4:3 cover.
    Box(
        Modifier
            .padding(start = 10.dp)
            .size(86.dp, 64.5f.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 封面
        AsyncImage(
            bookBillItemService.getCarFirstImg(bill,false), null,
            Modifier
                .size(86.dp, 64.5f.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop
        )

        // 视频标识
        if (bill.carVideo.isNotBlank())
            // A whitespace-only video value counts as blank and shows no icon.
            Image(
                painterResource(R.drawable.audio_play), null,
                Modifier
                    .align(Alignment.Center)
                    .size(30.dp)
            )

        // 显示
        if (vinOrLicense.show1)
            // This strip spans the full 86dp width. Long text is cut to one line with an ellipsis.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .size(86.dp, 13.dp)
                    .background(colorResource(R.color.color_606060)),
                Alignment.Center
            ) {
                Text(
                    vinOrLicense.val1,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(10F).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        // 合车
        if (bill.hecheStatus && bookBillItemService.canShowHeche(bill,memberRole))
            // The tag needs both the bill's status and the role check to pass.
            TriangleTextTag(
                R.drawable.tag_rb, "合",
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(27.5f.dp), Modifier.align(Alignment.BottomEnd).padding(end = 1.dp, bottom = 1.dp)
            )

        // 切换
        Image(
            painterResource(if (bill.click) R.drawable.toggle_gray else R.drawable.toggle_red),
            null,
            Modifier
                .align(Alignment.TopEnd)
                .size(27.5f.dp)
                .padding(5.dp)
        )

        // 车类型
        when (bill.carLabel.trim()) {
            "批发" -> CornerImage(R.drawable.pifa,Modifier.align(Alignment.TopStart))
            "零售" -> CornerImage(R.drawable.lingshou,Modifier.align(Alignment.TopStart))
        }
        // 报价客户
        val isstaff = bookBillItemService.isStaff(memberRole,bill)
        // Only the first character of the customer source and supply channel is shown, because the
        // tag is a small triangle. A blank value gives no tag, and staff never see either tag.
        val customer: String = bill.customerSource.take(1)
        val channel: String = bill.getCarChannel.take(1)
        if (customer.isNotBlank()&&!isstaff)
            // This tag comes after the car-type corner image, so it is drawn above it at the
            // top-left corner.
            TriangleTextTag(
                R.drawable.tag_lt, customer,
                Modifier
                    .align(Alignment.TopStart)
                    .size(27.5f.dp), Modifier.align(Alignment.TopStart).padding(start = 2.dp, top = 1.dp)
            )
        // 供货渠道
        if (channel.isNotBlank()&&!isstaff)
            // This tag is drawn after the VIN/licence strip, so it sits on top of that strip at
            // the bottom-left corner.
            TriangleTextTag(
                R.drawable.tag_lb, channel,
                Modifier
                    .align(Alignment.BottomStart)
                    .size(27.5f.dp), Modifier.align(Alignment.BottomStart).padding(start = 2.dp, bottom = 1.dp),
            )
    }
}
