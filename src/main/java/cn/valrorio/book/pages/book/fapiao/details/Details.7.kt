package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun FapiaoActionButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .background(color = backgroundColor, shape = RoundedCornerShape(21.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Falls back to the current book when no book id is given, then loads the fapiao permissions for it.
private suspend fun ensureBookAndAuth(
    book: DetailsBookInfo
): FapiaoDetailsAuthState {
    var bookId = book.bookId
    if (bookId <= 0L) {
        bookId = withContext(Dispatchers.IO) { bookService.getCurrentBook()?.bookId ?: 0L }
    }
    // When no book was resolved, auth is checked against bookService.bookId instead, so hasAuth is
    // always filled in.
    val hasAuth = bookService.overviewAuth(if (bookId > 0L) bookId else bookService.bookId)
    // Without a positive id no permission lookup is made; the incoming cancelFp and printFp flags
    // stay as given.
    if (bookId <= 0L) {
        return FapiaoDetailsAuthState(book.copy(bookId = bookId), hasAuth)
    }
    val permissions = withContext(Dispatchers.IO) { bookPermissionService.getBookPermissions(bookId) }
    // Unlike the copy above, this builds a fresh DetailsBookInfo from only the resolved id and
    // both permission flags.
    return FapiaoDetailsAuthState(
        DetailsBookInfo(
            bookId = bookId,
            cancelFp = asBoolean(permissions["cancelFp"]),
            printFp = asBoolean(permissions["printFp"])
        ),
        hasAuth
    )
}
