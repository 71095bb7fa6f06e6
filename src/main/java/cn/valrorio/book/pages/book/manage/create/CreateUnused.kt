/*
 * Builds parts of the new-book page: it turns route parameters into a page mode, fills a lazy list
 * with a header, one row per book and a footer, and draws selectable book rows and tip lines. The
 * route state resolves its mode from a raw string found under the "mode" or "createMode" key, and
 * it keeps that raw string next to the mode. populateBookList passes one shared selected-ids
 * state, plus the keyboard controller and focus manager, into every BookItem, so a selection made
 * in one row is read by all rows through that state. SelectableBookRow keeps its trailing slot the
 * same width whether or not it shows a selection icon.
 */
package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.draw.clip
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject


/**
 * 账本新建页面路由状态。
 */
private data class CreatePageRouteState(
    val rawMode: String?,
    val mode: CreatePageMode,
    val valid: Boolean
) {
    /**
     * Lets callers test for the overview mode without comparing the enum themselves.
     */
    fun isOverview(): Boolean {
        return mode == CreatePageMode.Overview
    }
}


/**
 * 解析新建账本页路由状态。
 */
private fun Map<String, Any>.toCreatePageRouteState(): CreatePageRouteState {
    // The lookup is given both key names, and asString decides which key wins when both are
    // present.
    val rawMode = asString(listOf("mode", "createMode"))
    val mode = resolveCreatePageMode(rawMode)
    // The unresolved raw string is stored beside the resolved mode, so callers can still see
    // exactly what the route passed in.
    return CreatePageRouteState(
        rawMode = rawMode,
        mode = mode,
        valid = mode != null
    )
}


/**
 * Emits one header item, then one item per entry that books(booksState) returns, then one footer
 * item; with no books, only the header and footer appear.
 */
private fun LazyListScope.populateBookList(
    bookTypeColor: Color,
    fontColor: Color,
    booksState: MutableState<List<Book>>,
    itemBgColor: Color,
    selectedColor: Color,
    itemBorderColor: Color,
    itemTextColor: Color,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedBookIdsState: MutableState<List<Long>>
) {
    item {
        OverviewHeader(bookTypeColor, fontColor)
    }
    // Each row is keyed by bookKey, so Compose keeps a row's state with its book when the list
    // changes; LazyColumn throws if two books produce the same key.
    items(
        books(booksState),
        key = { book -> bookKey(book) }
    ) { book ->
        BookItem(
            book = book,
            itemBgColor = itemBgColor,
            selectedColor = selectedColor,
            fontColor = fontColor,
            itemBorderColor = itemBorderColor,
            itemTextColor = itemTextColor,
            controller = controller,
            focusManager = focusManager,
            selectedBookIdsState = selectedBookIdsState
        )
    }
    item {
        BookFooter()
    }
}


/**
 * Lays out a 15dp tips icon and then the text, centred vertically with a 4dp gap; the icon uses
 * tintColor and the text uses textColor.
 */
@Composable
private fun IconInfoText(
    text: String,
    fontSize: TextUnit,
    textColor: Color,
    tintColor: Color
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ThemedIcon("tips", modifier = Modifier.size(15.dp), tint = tintColor)
        Text(
            text = text,
            modifier = Modifier.padding(start = 4.dp),
            color = textColor,
            fontSize = fontSize
        )
    }
}

/**
 * Draws one 60dp book row with a 1dp divider under it; when inputEnabled is false, taps on the row
 * do nothing.
 */
@Composable
private fun SelectableBookRow(
    book: Book,
    isSelected: Boolean,
    selectedColor: Color,
    titleColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    inputEnabled: Boolean,
    onClick: () -> Unit
) {
    // The white background is fixed and does not come from any parameter; the 99dp start padding
    // sets where the name begins.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(enabled = inputEnabled, onClick = onClick)
            .padding(start = 99.dp, end = 15.dp)
            .height(60.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null name shows as empty text, and the name switches to selectedColor while the row is
        // selected.
        Text(
            text = book.name ?: "",
            color = if (isSelected) selectedColor else titleColor,
            fontSize = displayService.getFontSize(15f).sp
        )
        // The disabled check comes first, so a selected row with input off shows no icon; the 22dp
        // spacer then fills the slot the icon would take.
        when {
            !inputEnabled -> {
                Spacer(Modifier.width(22.dp))
            }
            isSelected -> {
                ThemedIcon(
                    imageId = "select_on",
                    modifier = Modifier.size(22.dp),
                    tint = selectedColor
                )
            }
            else -> {
                ThemedIcon(
                    imageId = "select",
                    modifier = Modifier.size(22.dp),
                    tint = secondaryTextColor
                )
            }
        }
    }
    // The divider is emitted after the Row rather than inside it, so it only sits under the row
    // when the parent stacks children vertically.
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(dividerColor)
    )
}

