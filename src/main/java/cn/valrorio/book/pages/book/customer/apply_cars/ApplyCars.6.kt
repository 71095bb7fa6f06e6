package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

// Composables that draw the creator card and the selectable car row of the apply-cars page.

@Composable
private fun SelectCarRow(
	targetCarId: Long,
	bill: Map<String, Any>,
	onClick: () -> Unit
) {
	// The container's receiver is passed through so the row content is laid out in that scope.
	FormRowContainer(onClick = onClick) { selectCarRowContent(targetCarId, bill, this) }
}

// ─── 发单人信息卡 ───────────────────────────────────────────────
@Composable
private fun CreatorCard(name: String, portrait: String, modifier: Modifier = Modifier) {
	Row(
		modifier = modifier.fillMaxWidth().height(66.dp).clip(RoundedCornerShape(12.dp))
			.background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 14.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		// The 44dp backdrop is drawn first and the 40dp circular avatar over it, leaving a 2dp
		// ring of portrait_bg visible on each side.
		Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
			Image(painterResource(R.drawable.portrait_bg), null,
				Modifier.size(44.dp), contentScale = ContentScale.Fit)
			// Blank portrait strings become null so Coil shows the fallback painter instead of
			// attempting a load that can only fail; placeholder, error and fallback all use the
			// same default portrait.
			AsyncImage(
				model = portrait.ifBlank { null },
				contentDescription = null,
				modifier = Modifier.size(40.dp).clip(CircleShape),
				placeholder = painterResource(R.drawable.portrait),
				error = painterResource(R.drawable.portrait),
				fallback = painterResource(R.drawable.portrait),
				contentScale = ContentScale.Crop
			)
		}
		Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
			// One line with ellipsis keeps long names from growing the card, whose height is fixed
			// at 66dp.
			Text(text = name,
				color = colorResource(R.color.color_272727),
				fontSize = displayService.getFontSize(15f).sp,
				fontWeight = FontWeight.Bold,
				overflow = TextOverflow.Ellipsis, maxLines = 1)
			Text(text = "期待与您合作共赢",
				color = colorResource(R.color.color_8B8B8B),
				fontSize = displayService.getFontSize(12f).sp)
		}
	}
}
