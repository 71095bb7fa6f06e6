package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

// Row clicks run through guardReady, which only navigates once the bookset is ready.
fun subjectRowClick(
    bookId: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    // guardReady receives the same tapTime, busy and onResult objects that the block below passes
    // to navigateFromRow, so any state one of them changes is what the other sees.
    guardReady(
        ready = ready,
        message = message,
        scope = scope,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
    ) {
        // This navigation is the block handed to guardReady, so whether and when it runs depends
        // on guardReady. The path string is the only difference between the subject, setting and
        // balance handlers.
        navigateFromRow(
            bookId = bookId,
            scrollState = scrollState,
            scope = scope,
            tapTime = tapTime,
            busy = busy,
            onResult = onResult,
            path = "pages/bookset/manage/subject/subject/subject",
        )
    }
}

fun settingRowClick(
    bookId: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    guardReady(
        ready = ready,
        message = message,
        scope = scope,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
    ) {
        navigateFromRow(
            bookId = bookId,
            scrollState = scrollState,
            scope = scope,
            tapTime = tapTime,
            busy = busy,
            onResult = onResult,
            path = "pages/bookset/manage/setting/setting/setting",
        )
    }
}

fun balanceRowClick(
    bookId: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    guardReady(
        ready = ready,
        message = message,
        scope = scope,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
    ) {
        navigateFromRow(
            bookId = bookId,
            scrollState = scrollState,
            scope = scope,
            tapTime = tapTime,
            busy = busy,
            onResult = onResult,
            path = "pages/bookset/manage/balance/balance/balance",
        )
    }
}

fun transferClick(
    scope: CoroutineScope,
    bookId: String,
    scrollState: ScrollState,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    // transferClick forwards every argument to onTransfer as given. Its parameter order differs
    // from the row handlers, but named arguments keep each value bound to the right parameter.
    onTransfer(
        scope = scope,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
        ready = ready,
        message = message,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
    )
}

fun deleteBooksetClick(
    confirm: Boolean,
    scope: CoroutineScope,
    timeoutMs: Long,
    onDismiss: () -> Unit,
    logger: Logger,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    confirmed: MutableState<Boolean>,
    bookId: String,
    scrollState: ScrollState,
    lastTap: MutableLongState,
    input: MutableState<String>,
    onDone: (String, Long) -> Unit,
) {
    // confirm is passed as a plain value read at click time, separate from the confirmed state
    // object; both reach onDelBookset unchanged.
    onDelBookset(
        confirm = confirm,
        scope = scope,
        timeoutMs = timeoutMs,
        onDismiss = onDismiss,
        logger = logger,
        tapTime = tapTime,
        busy = busy,
        ready = ready,
        message = message,
        confirmed = confirmed,
        bookId = bookId,
        scrollState = scrollState,
        lastTap = lastTap,
        input = input,
        onDone = onDone,
    )
}

// Keeps at most 20 characters of the typed name.
fun nameInputChanged(input: MutableState<String>, it: String) {
    // Text of 20 characters or fewer, including an empty string, passes through unchanged; longer
    // text keeps its first 20, so 25 typed characters become 20. take counts UTF-16 code units,
    // not visible characters.
    setNameState(input, it.take(20))
}

fun pwdSubmit(
    pwd: MutableState<String>,
    confirmPwd: MutableState<String>,
    pwdVisible: MutableState<Boolean>,
    focusManager: FocusManager,
) {
    // The same pwd, confirmPwd and pwdVisible state objects are handed on, so onPwd's changes show
    // up wherever they are read.
    onPwd(
        pwd = pwd,
        confirmPwd = confirmPwd,
        pwdVisible = pwdVisible,
        focusManager = focusManager,
    )
}

fun pwdHide(
    pwdVisible: MutableState<Boolean>,
    pwd: MutableState<String>,
    focusManager: FocusManager,
) {
    hidePwd(
        pwdVisible = pwdVisible,
        pwd = pwd,
        focusManager = focusManager,
    )
}
