package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.model.Book
import kotlinx.coroutines.CoroutineScope

/**
 * The book id is read from bookState when this runs, not when the row was built, so the route gets
 * whichever book is current at click time.
 */
private fun openCloseAcctRecord(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/close_acct/record/record",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}

/**
 * Unlike the book-scoped routes, this one passes no arguments, so the target page receives no
 * bookId.
 */
private fun openCustomerPermission(
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/customer/permission/permission",
    )
}

/**
 * hideBtn is passed explicitly as false. Like the customer permission route, this one carries no
 * bookId.
 */
private fun openPermissionTip(
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/permission/tip/tip",
        mapOf("hideBtn" to false),
    )
}

private fun openSyncShop(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/sync_shop/sync_shop",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}

private fun openExport(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/export/export/export",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}

private fun openTransfer(
    bookState: MutableState<Book>,
    basePath: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    lastNavTime: MutableLongState,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    navigateFromRow(
        basePath, scrollState, scope, lastNavTime, loading, onNavigate,
        "pages/book/manage/transfer/transfer",
        mapOf("bookId" to currentBook(bookState).bookId),
    )
}

// Wraps BookManagePage, passing the trigger value along with the other params.
@Composable
fun BookManageComponent(trigger: Int = 0, params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    // On a key clash the right-hand map wins, so the trigger argument always replaces any
    // "trigger" entry already in params. A changed trigger therefore always yields a new map for
    // BookManagePage, while other entries pass through unchanged.
    BookManagePage(params + mapOf("trigger" to trigger), onBack, onNavigate)
}
