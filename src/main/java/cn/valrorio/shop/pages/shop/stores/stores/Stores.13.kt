package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

@Composable
private fun SelectedFilterTag(item: StoreSelectedItem, onClick: () -> Unit) {
    // The order matters: clip comes before background and clickable so both the white fill and the
    // ripple get rounded corners. The outer start padding lies outside the click area, while the
    // inner horizontal padding is tappable.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.value.joinToString(" "),
            fontSize = getDisplayService().getFontSize(11F).sp,
            color = colorResource(R.color.color_000000),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 180.dp)
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

@Composable
private fun EmptyStock(loading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(420.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color(0xFFC40000),
                strokeWidth = 2.dp
            )
        } else {
            Image(
                painter = painterResource(R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier.size(125.dp)
            )
        }
    }
}

@Composable
private fun AskSellContent(
    state: AskSellState,
    parentScrollState: ScrollState,
    onChange: (AskSellState) -> Unit,
    onPreviewWx: (String) -> Unit,
    onCarSystemClick: () -> Unit,
    onFirstLicenceDateClick: () -> Unit,
    onCarColorClick: () -> Unit,
    onLicenseAttributionClick: () -> Unit,
    onCarLocationClick: () -> Unit,
    onSubmit: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // The connection is built from both the outer page's ScrollState and this list's state, so the
    // list and the surrounding page share scroll gestures.
    val nestedScrollConnection = rememberParentFirstNestedScroll(parentScrollState, listState)
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(nestedScrollConnection)
            .background(colorResource(R.color.color_FFFFFF))
            .pointerInput(focusManager) {
                awaitEachGesture {
                    handleFocusGesture(focusManager)
                }
            }
    ) {
        askSellContentItems(
            state = state,
            onCarSystemClick = onCarSystemClick,
            onFirstLicenceDateClick = onFirstLicenceDateClick,
            onChange = onChange,
            onCarColorClick = onCarColorClick,
            onLicenseAttributionClick = onLicenseAttributionClick,
            onCarLocationClick = onCarLocationClick,
            onPreviewWx = onPreviewWx,
            onSubmit = onSubmit
        )
    }
}
