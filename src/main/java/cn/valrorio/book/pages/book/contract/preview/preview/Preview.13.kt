package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlin.comparisons.maxOf

@Composable
private fun PreviewBottomActions(actions: List<PreviewAction>) {
    val view = LocalView.current
    val density = LocalDensity.current
    // Can be 0dp when the bars are hidden or the insets are not dispatched, so the root-window
    // value below backs it up.
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Reads the navigation bar height in pixels, ignoring visibility, so it stays nonzero while
    // the bar is hidden. It is null before the view is attached, and then 0 is used.
    val navigationBottomFromRoot = ViewCompat.getRootWindowInsets(view)
        ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
        ?.bottom
        ?: 0
    val navigationBottomFromInsets = with(density) {
        navigationBottomFromRoot.toDp()
    }
    // Largest of both inset sources, but never less than 20dp
    val bottomPadding = maxOf(navigationBottom, navigationBottomFromInsets, 20.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 74dp high minus 6dp top and 16dp bottom padding leaves 52dp, within which the 42dp
        // buttons are centered.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp)
                .border(0.5.dp, colorResource(R.color.color_DCDCDC))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty list still draws the bordered 74dp bar with no buttons.
            actions.forEach { action ->
                PreviewButton(this, action)
            }
        }
    }
}

@Composable
private fun PreviewButton(scope: RowScope, action: PreviewAction) {
    val backgroundColor = when (action.style) {
        PreviewActionStyle.Primary -> colorResource(R.color.color_8B6027)
        PreviewActionStyle.Danger -> colorResource(R.color.color_C40000)
        PreviewActionStyle.Warning -> colorResource(R.color.color_F68B00)
        PreviewActionStyle.Disabled -> colorResource(R.color.color_8B8B8B)
        PreviewActionStyle.Plain -> colorResource(R.color.color_FFFFFF)
    }
    // Plain has a white background, so it alone gets black text. Every other style shares one text
    // color.
    val contentColor = when (action.style) {
        PreviewActionStyle.Plain -> colorResource(R.color.color_000000)
        else -> colorResource(R.color.color_save_text)
    }
    with(scope) {
        // A non-null widthDp fixes the width and overrides weight. Weight only exists in RowScope,
        // hence the with(scope).
        Box(
            modifier = Modifier
                .then(
                    action.widthDp?.let { Modifier.width(it.dp) }
                        ?: Modifier.weight(action.weight)
                )
                .height(42.dp)
                .background(
                    color = backgroundColor,
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable(
                    enabled = action.enabled,
                    onClick = action.onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            // Kept to one line and ellipsized so long labels never grow the fixed 42dp button.
            Text(
                text = action.text,
                modifier = Modifier.padding(horizontal = 6.dp),
                color = contentColor,
                fontSize = getDisplayService().getFontSize(16F).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
