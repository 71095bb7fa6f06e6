/*
 * Shows, over a fixed background color, either a spinner while loading or an image with optional
 * text when there is nothing to show. The caller picks the state with isLoading and can swap or
 * resize the image and lift either state with bottom padding.
 */
package cn.valrorio.finance.pages.bookset.stat.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * A null emptyText shows the image alone.
 */
@Composable
fun BooksetStatEmptyState(
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    emptyWidth: Dp = 80.dp,
    emptyHeight: Dp = 80.dp,
    loadingBottomPadding: Dp = 120.dp,
    emptyBottomPadding: Dp = 150.dp,
    emptyImageRes: Int = R.drawable.no_info,
    emptyText: String? = null
) {
    // fillMaxSize gives the Box all the space the caller's modifier allows, so Alignment.Center
    // centers the content in that area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            // Bottom padding counts toward the size the Box centers, so the 36 dp spinner rises by
            // half of it: the default 120 dp puts it 60 dp above center.
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(bottom = loadingBottomPadding)
                    .size(36.dp),
                color = colorResource(R.color.color_C40000),
                strokeWidth = 3.dp
            )
        } else {
            // The same shift applies here: the default 150 dp lifts the image and text 75 dp above
            // center.
            Column(
                modifier = Modifier.padding(bottom = emptyBottomPadding),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ContentScale.Fit keeps the drawable's aspect ratio inside emptyWidth by
                // emptyHeight, so a non-square image leaves blank space on one axis.
                Image(
                    painter = painterResource(emptyImageRes),
                    contentDescription = null,
                    modifier = Modifier.size(emptyWidth, emptyHeight),
                    contentScale = ContentScale.Fit
                )
                if (emptyText != null) {
                    // The size comes from getDisplayService().getFontSize(15f), not a fixed 15 sp.
                    Text(
                        text = emptyText,
                        modifier = Modifier.padding(top = 5.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = getDisplayService().getFontSize(15f).sp
                    )
                }
            }
        }
    }
}
