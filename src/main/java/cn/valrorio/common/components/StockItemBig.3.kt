package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.R

// Picks how a stock image is drawn: an integer resource that is a reminder GIF,
// another integer resource, or an async model.
@Composable
fun StockAnyImage(
    model: Any,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // Any Int is taken as a drawable resource ID; every other model goes to StockAsyncImage.
    if (model is Int) {
        // The GIF path takes no contentDescription, so the description is dropped for these four
        // drawables.
        if (isStockReminderGif(model)) GifResourceImage(
            resId = model,
            modifier = modifier,
            contentScale = contentScale
        ) else StockResourceImage(
            resId = model,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    } else StockAsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale
    )
}

/**
 * A new reminder GIF must be added to this list, or it is sent to StockResourceImage instead of
 * GifResourceImage.
 */
private fun isStockReminderGif(resId: Int): Boolean {
    return resId == R.drawable.procedure_tip ||
        resId == R.drawable.annualinspection_tip ||
        resId == R.drawable.compulsoryinsurance_tip ||
        resId == R.drawable.saleperiod_tip
}
