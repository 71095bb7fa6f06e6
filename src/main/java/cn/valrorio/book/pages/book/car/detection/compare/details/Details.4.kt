package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * 对比条目头部行
 *
 * 标签 + 人员头像（有头像时）+ 人员姓名（有姓名时）+ 日期
 */
@Composable
private fun EntryHeader(label: String, entry: DetailsCompareEntry) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(colorResource(R.color.color_FFFFFF))
      .padding(start = 15.dp, end = 15.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The label is the only weighted child, so it gets the width left after the avatar, name and
    // date are measured, and it truncates first.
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
      Box(
        modifier = Modifier.size(14.dp),
        contentAlignment = Alignment.Center
      ) {
        Image(
          painter = painterResource(R.drawable.portrait_bg),
          contentDescription = null,
          modifier = Modifier.fillMaxSize()
        )
        // The 12.5dp photo sits centred in the 14dp box, so 0.75dp of portrait_bg shows as a ring
        // on each side.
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

    // The name and its spacer are left out together, so a blank name leaves no gap before the
    // date.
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

    // The fixed pieces take at most 14 + 5 + 85 + 7.5 + 120 = 231.5dp, leaving the label the row
    // width minus that and the 30dp padding.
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
    // The name is weighted, so it takes all remaining width and truncates before the content does.
    Text(
      text = entry.name,
      fontSize = displayService.getFontSize(14f).sp,
      fontWeight = FontWeight.Bold,
      color = colorResource(R.color.color_454545),
      modifier = Modifier.weight(1f),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    // The padding is outside widthIn, so the text may be 220dp wide and the whole element 235dp.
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
