/*
 * Lists the user's other books and lets a tap link or unlink each one against the current book.
 * books is filled once from bookService.getBooks(), and linked holds the ids the server reports as
 * linked. toggleLink decides between linking and unlinking from linked at tap time, and updates
 * linked only after a 200 response. Each LazyColumn row gets the current linked.value and
 * toggleLink through LinksBookItemContent, which draws LinksBookCard.
 */
package cn.valrorio.book.pages.book.manage.links

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * 总账关联账本: the user's other books (not overview books); a tap links the book to the route's book
 * (accountBook/set/links) or unlinks it. The linked ones come from accountBook/get/links.
 */
@Composable
fun BookManageLinksPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // Only a Number in params is used. Anything else, including a numeric string, falls back to
    // bookService.getBookId().
    val currentBookId = remember { mutableLongStateOf((params["bookId"] as? Number)?.toLong() ?: bookService.getBookId()) }
    val books = remember { mutableStateOf<List<LinksBookItem>>(emptyList()) }
    // Ids of books already linked to the current book. A row shows 已关联 exactly when its bookId is
    // in this set.
    val linked = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Colors are resolved here once and passed down, so each row receives plain Color values.
    val titleColor = colorResource(R.color.color_000000)
    val subColor = colorResource(R.color.color_8B8B8B)
    val redColor = colorResource(R.color.color_C40000)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    LaunchedEffect(Unit) {
        // The list is built before the loading indicator appears. The current book and every 总览账本
        // are left out.
        books.value = bookService.getBooks()
            .filter { it.bookId != currentBookId.longValue && it.bookType != "总览账本" }
            .map {
                LinksBookItem(
                    bookId = it.bookId, bookName = it.bookName, bookType = it.bookType, bookRole = it.bookRole,
                    managerRole = it.managerRole, roleName = it.roleName, contactCount = it.contactCount,
                    stockCount = it.stockCount, bookset = it.bookset
                )
            }
        Uni.showLoading("加载中")
        // If the links request fails, linked stays empty and every row shows 关联. toSet drops
        // repeated ids.
        runCatching { bookService.getBookLinks(currentBookId.longValue) }
            .onSuccess { links -> linked.value = links.map { it.bookId }.toSet() }
            .onFailure { Uni.showFailToast("网络异常，请稍后再试") }
        Uni.hideLoading()
    }

    DisposableEffect(Unit) { HideLoadingOnDispose() }

    fun toggleLink(bookId: Long) {
        // Decided from linked when the tap happens. For example, id 5 not in linked means a link
        // request, and a 200 reply adds 5.
        val shouldLink = bookId !in linked.value
        scope.launch {
            Uni.showLoading("请稍候...")
            runCatching { toggleLinkResponse(bookId, shouldLink, currentBookId) }
                .onSuccess { response ->
                    Uni.hideLoading()
                    // Only code 200 changes linked. Any other code leaves the set unchanged and
                    // shows the server's msg or 操作失败.
                    if ((response["code"] as? Number)?.toInt() == 200) {
                        linked.value = if (shouldLink) linked.value + bookId else linked.value - bookId
                        Uni.showSuccessToast(if (shouldLink) "已关联" else "已取消关联")
                    } else {
                        Uni.showFailToast(response["msg"]?.toString() ?: "操作失败")
                    }
                }
                .onFailure {
                    Uni.hideLoading()
                    Uni.showFailToast("网络异常，请稍后再试")
                }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "总账关联账本", onBackClick = onBack)
        // One snapshot serves the count, keys and row content, so every index stays within the
        // same list.
        val items = books.value
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Rows are keyed by bookId, and NullContentType puts every row in one content type.
            items(
                count = items.size,
                key = ItemKeyAt({ (it as LinksBookItem).bookId }, items),
                contentType = ItemContentTypeAt(NullContentType, items)
            ) { index ->
                LinksBookItemContent(
                    items, linked.value, titleColor, subColor, redColor, cardBg, dividerColor, ::toggleLink
                ).invoke(this, index)
            }
            // One extra item after the books, taken from bottomSpacer.
            item(content = ComposableSingletonsLinksKt.bottomSpacer)
        }
    }
}

/**
 * Draws one book row: name, a summary line, and 已关联 in red or 关联 in grey on the right. The whole
 * card calls onClick.
 */
@Composable
internal fun LinksBookCard(
    item: LinksBookItem,
    selected: Boolean,
    titleColor: Color,
    subColor: Color,
    redColor: Color,
    cardBg: Color,
    dividerColor: Color,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(cardBg).clickable(onClick = onClick)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.bookName, color = titleColor, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "${item.roleName.ifBlank { item.bookRole }}  成员${item.contactCount}人  库存${item.stockCount}台",
                    color = subColor,
                    fontSize = displayService.getFontSize(13f).sp
                )
            }
            Text(text = if (selected) "已关联" else "关联", color = if (selected) redColor else subColor, fontSize = displayService.getFontSize(14f).sp)
        }
        // A 0.5 dp line closes every card, including the last.
        Spacer(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
    }
}
