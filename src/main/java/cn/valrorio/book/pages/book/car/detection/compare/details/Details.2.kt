package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni

@Composable
fun BookCarDetectionCompareDetailsDetailsPage(
    params: Map<String, Any> = mapOf(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Read through State so the effect and NavBar always call the latest onBack without restarting
    // the effect.
    val currentOnBack by rememberUpdatedState(onBack)
    // Kept as a State object, not delegated, so the remember keys below stay stable while the
    // callback still updates.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Conversion reruns only when the params map changes.
    val item = remember(params) {
        params["item"].toCompareDetailItem()
    }
    // An error only when name, type and items are all empty; any one of them is enough to render.
    val paramError = item.name.isBlank() && item.type.isBlank() && item.items.isEmpty()
    // Without usable params, report the error and leave the page
    LaunchedEffect(paramError) {
        // Keyed on paramError, so the toast and back navigation fire once per change, not on every
        // recomposition.
        if (paramError) {
            Uni.showFailToast("\u9875\u9762\u53c2\u6570\u9519\u8bef")
            currentOnBack()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Drawn even on a param error so the page always has a title and a back control.
        NavBar(
            title = item.name.ifBlank { "\u8be6\u60c5" },
            onBack = currentOnBack
        )
        if (!paramError) {
            // weight(1f) bounds the scroll area to the height left below NavBar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
        // The two blocks differ only in entry index and handlers; both show item.type.
        CompareDetailEntryBlock(
            title = "1\u68c0\u6d4b\u5e08/\u65e5\u671f",
            value = item.type,
            entry = item.entryAt(0),
            onDateChanged = remember(item, currentOnNavigate) {
                { imageUrl -> item.onFirstDateChanged(currentOnNavigate, imageUrl) }
            },
            onDateClick = remember(item, currentOnNavigate) {
                { item.onFirstDateClick(currentOnNavigate) }
            }
        )
        CompareDetailResultRow(
            status = item.status,
            color = item.color
        )
        CompareDetailEntryBlock(
            title = "2\u68c0\u6d4b\u5e08/\u65e5\u671f",
            value = item.type,
            entry = item.entryAt(1),
            onDateChanged = remember(item, currentOnNavigate) {
                { imageUrl -> item.onSecondDateChanged(currentOnNavigate, imageUrl) }
            },
            onDateClick = remember(item, currentOnNavigate) {
                { item.onSecondDateClick(currentOnNavigate) }
            }
        )
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}
