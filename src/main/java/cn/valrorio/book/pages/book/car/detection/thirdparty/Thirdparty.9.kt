package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ThirdpartyTabItem(index: Int, title: String, tip: String, currentIndex: Int, onClick: (Int) -> Unit) {
    // A tab is highlighted only when its index equals currentIndex; a currentIndex matching no tab
    // highlights none.
    val active = currentIndex == index
    // The tab keeps no selection state and only reports its own index; the caller must pass the
    // new currentIndex back to move the highlight.
    Column(modifier = Modifier.width(97.5.dp).height(60.dp).clickable { onClick(index) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // Tip and title are cut to one ellipsized line because the tab width is fixed.
        Text(text = tip, color = colorResource(R.color.color_C4C4C4), fontSize = getDisplayService().getFontSize(11f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(text = title, color = colorResource(if (active) R.color.color_C40000 else R.color.color_000000), fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The underline is always laid out, transparent when inactive, so every tab keeps the same
        // height and the text does not shift when selection changes.
        Box(modifier = Modifier.padding(top = 5.dp).width(60.dp).height(3.dp).clip(RoundedCornerShape(4.dp)).background(if (active) colorResource(R.color.color_C40000) else Color.Transparent))
    }
}

@Composable
private fun ThirdpartyStatusOption(text: String, selected: Boolean) {
    Row(modifier = Modifier.padding(end = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The selected flag only swaps the icon. This row has no click handling, so the caller
        // drives selection.
        Image(painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg), contentDescription = null, modifier = Modifier.size(19.dp))
        Text(text = text, modifier = Modifier.padding(start = 5.dp), color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
    }
}
