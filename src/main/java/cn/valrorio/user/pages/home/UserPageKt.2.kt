package cn.valrorio.user.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.user.R

// Metric tile showing the personal real-name verification state.
@Composable
private fun RealNameMetric(
    verified: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same interaction source survives recomposition. Passing it with a null
    // indication makes the whole 90dp tile clickable without a ripple.
    val metricInteractionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(90.dp)
            .clickable(metricInteractionSource, null, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(43.dp)
        ) {
            // The 15dp top padding plus the 20dp height makes a 35dp box centred in the 43dp row,
            // so the image spans 19dp to 39dp from the row top. FillBounds stretches either
            // drawable to exactly 56x20dp, ignoring its aspect ratio.
            Image(
                painter = painterResource(
                    if (verified) R.drawable.ucenter_realname else R.drawable.ucenter_no_realname
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 15.dp)
                    .width(56.dp)
                    .height(20.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        MetricLabel("个人实名认证")
    }
}

// Metric tile showing the corporate authentication state.
@Composable
private fun CorpMetric(
    statusText: String,
    authenticated: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same ripple-free click setup as RealNameMetric.
    val metricInteractionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(90.dp)
            .clickable(metricInteractionSource, null, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(43.dp)
        ) {
            // Same vertical geometry as RealNameMetric but 50dp wide. Changing the padding or
            // heights in only one tile shifts its image relative to the other.
            Image(
                painter = painterResource(
                    if (authenticated) R.drawable.shop_corp_auth else R.drawable.shop_corp_noauth
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 15.dp)
                    .width(50.dp)
                    .height(20.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        // Any status other than the plain label is shown in red.
        MetricLabel(statusText, if (statusText == "企业认证") Color.Black else Color(0xFFC40000))
    }
}
