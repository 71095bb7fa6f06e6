package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

@Composable
private fun DateButton(
  text: String,
  onClick: () -> Unit
) {
  // Clipped to the same 4dp radius as the border, so anything drawn after the clip stays inside
  // the rounded corners.
  PressableBox(
    modifier = Modifier
      .width(110.dp)
      .height(30.dp)
      .clip(RoundedCornerShape(4.dp))
      .border(
        width = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
        shape = RoundedCornerShape(4.dp)
      ),
    backgroundColor = colorResource(R.color.color_FFFFFF),

    onClick = onClick
  ) {
    Row(
      modifier = Modifier
        .fillMaxSize()
        .padding(start = 8.dp, end = 8.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The 110dp button less 16dp side padding, the 2.5dp gap and the 11dp icon leaves about
      // 80.5dp for text. A single line with ellipsis keeps the arrow visible when the text is
      // longer.
      Text(
        text = text,
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(12f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      Image(
        painter = painterResource(id = cn.valrorio.finance.R.drawable.book_down),
        contentDescription = null,
        modifier = Modifier.padding(start = 2.5.dp).size(11.dp),
        contentScale = ContentScale.Fit
      )
    }
  }
}

@Composable
private fun HeaderRow(onSortClick: () -> Unit) {
  // Padding comes before background, so the white fill covers only the inner 30dp (45 minus 7.5
  // top and bottom). With fixed columns of 90, 110 and 110dp (310dp), SpaceBetween splits the
  // remaining width into two equal gaps.
  Row(
    modifier = Modifier.fillMaxWidth().height(45.dp)
      .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp)
      .background(colorResource(R.color.color_FFFFFF)),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // 日期列
    PressableBox(
      modifier = Modifier.width(90.dp),
      backgroundColor = Color.Transparent,
      onClick = onSortClick
    ) {
        androidx.compose.material.Text(
            text = "日期",
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = colorResource(R.color.color_989898)
        )
        androidx.compose.foundation.Image(
            painter = painterResource(id = cn.valrorio.finance.R.drawable.book_down),
            contentDescription = "",
            modifier = androidx.compose.ui.Modifier
                .padding(start = 2.5.dp)
                .size(11.dp),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit,
        )
    }

    // 金额列
    HeaderCell("金额", startPadding = 40.dp)

    // 方向/余额列
    HeaderCell("方向/余额", alignEnd = true)
  }
}

/**
 * The fixed 110dp width keeps the amount and direction/balance headers at set positions whatever
 * their text length.
 */
@Composable
private fun HeaderCell(
  text: String,
  startPadding: Dp = 0.dp,
  alignEnd: Boolean = false
) {
  // With alignEnd the text sits at the cell's right edge, which the last column uses to end flush
  // with the row's end padding.
  Row(
    modifier = Modifier.width(110.dp),
    horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    Text(
      modifier = Modifier.padding(start = startPadding),
      text = text,
      color = colorResource(R.color.color_333333),
      fontSize =  getDisplayService().getFontSize(12f).sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1
    )
  }
}
