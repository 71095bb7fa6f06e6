package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ShopStoresComponentsBusinessPage(
    params: Map<String, Any?> = emptyMap(),
    parentScrollState: ScrollState? = null,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // If params has no "data" map, params itself is read as the data.
    val data = remember(params) { params["data"].asMap() ?: params }
    val listState = rememberLazyListState()
    // Nested scrolling is wired only when a parent scroll state is given; otherwise the list
    // scrolls on its own.
    val nestedScrollConnection = parentScrollState?.let {
        rememberParentFirstNestedScroll(it, listState)
    }
    // Keyed on params, so new params discard any shop loaded for the old ones.
    val shop = remember(params) { mutableStateOf(data["shop"].asShopOrNull()) }
    val contacts = remember { mutableStateOf(emptyList<BusinessContactModel>()) }
    // A blank path means no preview is shown.
    val imagePath = remember { mutableStateOf("") }

    LaunchedEffect(params) {
        // The shop is fetched only when the caller did not pass one in.
        if (shop.value == null) {
            shop.value = withContext(Dispatchers.IO) { loadShop() }
        }
    }
    // Keyed on the store id, so contacts reload whenever a different shop arrives, including after
    // the fallback load above.
    LaunchedEffect(shop.value?.storeId) {
        // A missing store id becomes 0 and clears the list rather than keeping the previous shop's
        // contacts.
        val sid = shop.value?.storeId?.toLong() ?: 0L
        if (sid <= 0L) {
            contacts.value = emptyList()
            return@LaunchedEffect
        }
        val remote = withContext(Dispatchers.IO) { loadContacts(sid) }
            .map { it.toBusinessContactModel() }
            .filter { it.userId > 0L }
        contacts.value = remote
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF))
                .then(if (nestedScrollConnection != null) Modifier.nestedScroll(nestedScrollConnection) else Modifier)
                .padding(start = 15.dp, top = 5.dp, end = 15.dp),
            content = {
                lazyContent(
                    shop = shop,
                    onNavigate = onNavigate,
                    contacts = contacts,
                    imagePath = imagePath
                    , scope = this
                )
            }
        )

        // Full-screen preview of the tapped image; tapping anywhere closes it.
        if (imagePath.value.isNotBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable { imagePath.value = "" },
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = imagePath.value,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.8f),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
