package cn.valrorio.book.pages.book.car.insurance_policy

import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Hands the created web view over to the page state.
fun onWebViewReady(
    state: MutableState<WebView>,
    view: WebView
) {
    updateWebView(state, view)
}

// Navigation bar actions: the primary text and an optional "modify" action.
@Composable
private fun InsurancePolicyNavRight(
    primaryText: String,
    showModify: Boolean,
    onPrimaryClick: () -> Unit,
    onModifyClick: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both labels get their size from the same display service call with 16, so they always
        // match.
        Text(
            text = primaryText,
            modifier = Modifier.clickable(onClick = onPrimaryClick),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16.0F).sp,
            fontWeight = FontWeight.Bold
        )
        // When false, the row holds only the primary label and keeps no space for this one.
        if (showModify) {
            // Padding comes before clickable, so the 14 dp gap between the two labels is not
            // tappable and a tap there triggers neither action.
            Text(
                text = "修改",
                modifier = Modifier
                    .padding(start = 14.dp)
                    .clickable(onClick = onModifyClick),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16.0F).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
