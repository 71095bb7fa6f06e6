package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService

@Composable
private fun CarsFilterBar(
  hasCarport: Boolean,
  searchText: String,
  onBrandPick: () -> Unit,
  onCarportPick: () -> Unit,
  onPricePick: () -> Unit,
  onSortPick: () -> Unit,
  onFilterPick: () -> Unit,
  onSearchChange: (String) -> Unit,
  onSearchConfirm: (String) -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // With a carport, this button opens the carport picker at a fixed 75dp; otherwise it opens the
    // brand picker and takes an equal weighted share with the other three.
    FilterButton(
      text = if (hasCarport) "全部车辆" else "车型",
      modifier = if (hasCarport) Modifier.width(75.dp) else Modifier.weight(1f),
      horizontalArrangement = Arrangement.Start,
      contentPaddingStart = 10,
      onClick = if (hasCarport) onCarportPick else onBrandPick,
    )
    FilterButton(text = "价格", modifier = Modifier.weight(1f), onClick = onPricePick)
    FilterButton(text = "排序", modifier = Modifier.weight(1f), onClick = onSortPick)
    FilterButton(text = "筛选", modifier = Modifier.weight(1f), onClick = onFilterPick)
    // Clearing the search also calls onSearchConfirm, so a clear runs the same path as a submit.
    // The fixed 120dp width is taken first, and the weighted buttons split what remains.
    SearchInputBar(
      modifier = Modifier.width(120.dp).padding(end = 10.dp),
      placeholder = "搜索",
      value = searchText,
      onChange = onSearchChange,
      onSubmit = onSearchConfirm,
      onClear = onSearchConfirm,
      backgroundColor = colorResource(R.color.color_C40000),
      width = 120f,
      height = 30f,
      maxWidth = 120f,
    )
  }
}

@Composable
private fun FilterButton(
  text: String,
  modifier: Modifier,
  horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
  contentPaddingStart: Int = 0,
  onClick: () -> Unit,
) {
  // Padding comes after clickable, so the start padding stays inside the touch area.
  Row(
    modifier = modifier.height(40.dp).clickable(onClick = onClick).padding(start = contentPaddingStart.dp),
    horizontalArrangement = horizontalArrangement,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // One line with ellipsis keeps the label within the 40dp row when its weighted width is
    // narrow.
    Text(
      text = text,
      color = colorResource(R.color.color_333333),
      fontSize = displayService.getFontSize(13f).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // The arrow is decorative, so it has no content description.
    Image(
      painter = painterResource(R.drawable.book_down),
      contentDescription = null,
      modifier = Modifier.padding(start = 3.dp).size(10.dp),
    )
  }
}
