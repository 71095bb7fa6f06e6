package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil

@androidx.compose.runtime.Composable
private fun RoleMark(
    book: Book,
    secondaryTextColor: Color
) {
    val roleIconRes = roleIconRes(book)
    // Creators, partners and anyone with managerRole get an icon; other roles fall back to a text
    // label.
    if (book.managerRole || book.bookRole == "管理员" || book.bookRole == "合伙人") {
        Image(
            painter = painterResource(roleIconRes),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp, bottom = 1.dp)
                .width(54.dp)
                .height(12.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Text(
            text = roleDisplayName(book),
            modifier = Modifier.padding(end = 10.dp),
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

@androidx.compose.runtime.Composable
private fun BottomCreateBar(
    enabled: Boolean,
    cardBg: Color,
    activeColor: Color,
    disabledColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(if (enabled) activeColor else disabledColor)
                .clickable { onClick() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "确定新建",
                color = Color.White,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

private fun applyCreatedBookSelection(
    data: Any?,
    createdBookId: Long,
    createdBookName: String,
    createdUserId: Long
): Long {
    val map = data.asMap()
    val apiBooks = map?.findBookList().orEmpty()
    if (apiBooks.isNotEmpty()) {
        // A positive id from the create call wins; otherwise the last book in the response with
        // the same name is taken, so a duplicate name resolves to the newest entry in list order.
        val resolvedId = createdBookId.takeIf { it > 0L } ?: apiBooks.lastOrNull {
            it["bookName"].asString() == createdBookName
        }?.get("bookId").asLong()
        // A non-positive id means no book could be identified, so control falls through to the
        // local list instead of initializing from the response.
        if (resolvedId > 0L) {
            bookManagerService.initializeBooks(
                books = apiBooks,
                lastBookId = resolvedId,
                enforceRoleAccess = false,
                managerUserId = createdUserId
            )
            // Persisting lastBookId and lastType before selectBook keeps the stored selection
            // consistent with the selected book if later steps read storage.
            StorageUtil.getInstance().put("lastBookId", resolvedId)
            StorageUtil.getInstance().put("lastType", 2)
            bookManagerService.selectBook(resolvedId)
            notifyBookHomeReload()
            return resolvedId
        }
    }

    // Fallback when the response carries no book list: resolve against the books already held by
    // bookManagerService, with 0 meaning nothing matched.
    val resolvedId = createdBookId.takeIf { it > 0L } ?: bookManagerService.books.lastOrNull {
        it.bookName == createdBookName
    }?.bookId ?: 0L
    if (resolvedId > 0L) {
        StorageUtil.getInstance().put("lastBookId", resolvedId)
        StorageUtil.getInstance().put("lastType", 2)
        bookManagerService.selectBook(resolvedId)
        notifyBookHomeReload()
    }
    // Returns 0 when no book was resolved; in that case nothing is stored, selected or reloaded.
    return resolvedId
}

private fun notifyBookHomeReload() {
    // One timestamp is shared by all three events so listeners can tell they belong to the same
    // reload.
    val token = System.currentTimeMillis()
    EventUtil.fire("book.tabIndex", mapOf("index" to 2L, "token" to token))
    EventUtil.fire("book.stock.reload", mapOf("tag" to "loading", "token" to token))
    EventUtil.fire("book.menus.count.refresh", mapOf("token" to token))
}

private fun Map<String, Any?>.toCreatePageRouteState(): CreatePageRouteState {
    val routeType = routeSource()["type"]
    // A type present but not a String marks the route as invalid; any string other than "all"
    // collapses to an empty type.
    if (routeType != null && routeType !is String) {
        return CreatePageRouteState(isRouteTypeValid = false)
    }
    return CreatePageRouteState(
        type = if (routeType == "all") "all" else ""
    )
}

private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    // Route arguments are read from "param" first, then "data", then the map itself, whichever is
    // a map first.
    return this["param"].asMap() ?: this["data"].asMap() ?: this
}

private fun roleDisplayName(book: Book): String {
    return when {
        book.bookRole == "管理员" -> "账本创建人"
        book.bookRole == "合伙人" && book.managerRole -> "账本管理员"
        book.bookRole == "合伙人" && !book.managerRole -> "账本合伙人"
        book.bookRole == "核心员工" -> "核心成员"
        book.bookRole == "员工" -> "账本成员"
        else -> "账本成员"
    }
}

private fun roleIconRes(book: Book): Int {
    return when {
        book.bookRole == "管理员" -> R.drawable.book_root
        book.bookRole == "合伙人" && book.managerRole -> R.drawable.book_manager
        book.bookRole == "合伙人" && !book.managerRole -> R.drawable.book_partner
        book.bookRole == "核心员工" -> R.drawable.book_core
        book.bookRole == "员工" -> R.drawable.book_member
        else -> R.drawable.book_member
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" takes precedence; "status" is only the default when "code" cannot be read as an Int.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultMessage: String): String {
    // A blank message is treated like a missing one and replaced by the default.
    return this["msg"].asString(defaultMessage).takeIf { it.isNotBlank() } ?: defaultMessage
}
