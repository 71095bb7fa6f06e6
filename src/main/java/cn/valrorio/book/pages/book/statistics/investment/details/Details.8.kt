package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/** Row that opens the investment flow records, with a centred toggle that syncs them to the account flow. */
@Composable private fun InvestmentFlowRow(onOpenRecord: () -> Unit, onSync: () -> Unit) {
    // TopStart alignment matters only for the row; the toggle column overrides it with its own
    // TopCenter alignment.
    Box(Modifier.padding(top = 5.dp).fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxSize().clickable(onClick = onOpenRecord).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            // Font sizes go through getDisplayService().getFontSize, so the caption scales with
            // the display setting rather than staying at 15sp.
            Text("投资款流水", fontSize = getDisplayService().getFontSize(15f).sp, color = colorResource(R.color.color_333333))
            Spacer(Modifier.weight(1f))
            Icon("\uEAC3", 13f, colorResource(R.color.color_A9A9A9))
        }
        // Sits over the clickable row in the same Box, so taps on the toggle go to onSync and do
        // not open the records. Drawn after the row, it is the upper layer.
        Column(Modifier.align(Alignment.TopCenter).padding(top = 4.dp).clickable(onClick = onSync), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(R.drawable.toggle1), contentDescription = null, modifier = Modifier.size(width = 38.dp, height = 23.dp))
            // The caption is pulled up 2dp so it sits closer under the 23dp toggle image inside
            // the 45dp-high row.
            Text("同步到账户流水里", fontSize = getDisplayService().getFontSize(11f).sp, color = colorResource(R.color.color_A9A9A9), modifier = Modifier.offset(y = (-2).dp))
        }
    }
}

/** Placeholder block showing the given text when there is nothing to list. */
@Composable private fun InvestmentEmptyBlock(text: String) {
    // The 150dp top padding pushes the text well down the grey block; the block's height is set by
    // the padding plus the text.
    Column(
        Modifier.fillMaxWidth().background(colorResource(R.color.color_F0F0F0)).padding(top = 150.dp, bottom = 60.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, fontSize = getDisplayService().getFontSize(15f).sp, color = colorResource(R.color.color_606060))
    }
}
