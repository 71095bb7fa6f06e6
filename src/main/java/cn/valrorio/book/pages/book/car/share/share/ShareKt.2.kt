package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService

@Composable
private fun ShareBookRow(
    item: ShareBookItem,
    panelBackground: Color,
    primaryText: Color,
    weakText: Color,
    dividerColor: Color,
    arrowColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // clickable sits before padding, so the whole 55dp row, padding included, takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .background(panelBackground)
                .clickable(onClick = onClick)
                .padding(0.dp, 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes the leftover width, keeping the arrow at the end and ellipsizing
            // long names.
            Column(
                modifier = Modifier.weight(1f).padding(15.dp, 0.dp, 0.dp, 0.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.bookName,
                    color = primaryText,
                    fontSize = displayService.getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A manager flag, or a book role of "管理员" or "合伙人", shows an image badge in place
                // of roleName, so bookRoleIconRes must resolve a drawable for each of these cases.
                if (item.managerRole || item.bookRole == "管理员" || item.bookRole == "合伙人") {
                    Image(
                        painter = painterResource(bookRoleIconRes(item)),
                        contentDescription = null,
                        modifier = Modifier.padding(0.dp, 2.dp, 0.dp, 0.dp).size(54.dp, 12.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text(
                        text = item.roleName,
                        color = weakText,
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(0.dp, 2.dp, 0.dp, 0.dp),
                        maxLines = 1
                    )
                }
            }
            Icon("\uEAC3", 14f, arrowColor, modifier = Modifier.padding(0.dp, 0.dp, 15.dp, 0.dp))
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

private suspend fun loadBookItems(
    currentBook: ShareBookItem
): List<ShareBookItem> {
    // Drops the current book and every "总览账本" type book, keeping service order; the list is empty
    // when nothing else remains.
    return bookService.books
        .filter { it.bookId != currentBook.bookId && it.bookType != "总览账本" }
        .map {
            it.toShareBookItem()
        }
}

private suspend fun loadStoreItems(): List<ShareStoreItem> {
    val userId = userService.user.userId
    // A non-positive userId never queries stores, so it always falls through to the full shop list
    // below.
    val storesOnline = if (userId > 0) shopService.getStores(userId) else emptyList()
    // Fall back to the full shop list when the user has no stores
    val stores = storesOnline.ifEmpty {
        shopService.getShopList()
    }
    // Market entries are removed after the fallback, so the result can be empty even when a source
    // list was not.
    return stores
        .filterNot { it.market }
        .map {
            it.toShareStoreItem()
        }
}
