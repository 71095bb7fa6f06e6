/*
 * Composes the screen for adding or editing one fapiao goods entry and runs its save and delete
 * requests. The page keeps the goods record, book id, picker state and busy flags in remembered
 * state, rebuilt from the route params, and hands them with callbacks to GoodsAddContent. Every
 * edit replaces goods with a new value returned by a method such as updateField or addRow. Save
 * and delete run on Dispatchers.IO, call onBack only if the request returns normally, and always
 * reset the saving flag. When the page leaves composition, the current goods is stored in
 * GoodsAddControllerCache.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.rememberHasUnsavedChanges
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import cn.valrorio.common.services.getUserService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxHeight
import org.json.JSONArray
import org.json.JSONObject

// API and route constants, the logger, and the tax rate and discount type picker items
// for the fapiao goods add page.
private const val ADD_GOODS_API = "book/fapiao/addGoods"
/**
 * Endpoint path for removing goods, next to the add path above.
 */
private const val DELETE_GOODS_API = "book/fapiao/delGoods"
/**
 * Route of the goods codes page.
 */
private const val GOODS_CODE_ROUTE = "pages/book/fapiao/goods/codes/codes"
/**
 * Route entry for the goods add page; onNavigate opens other pages by route and params, and onBack
 * leaves after a finished save or delete.
 */
@Composable
fun BookFapiaoGoodsAddAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so a new params map yields a new initial state, which in turn restarts the
    // LaunchedEffect below.
    val initialState = remember(params) { params.toGoodsAddInitialState() }
    val scope = rememberCoroutineScope()
    // Starts from the route value and may later be replaced by an id loaded in the background.
    var bookId by remember { mutableLongStateOf(initialState.bookId) }
    var goods by remember { mutableStateOf(initialState.goods) }
    var submitting by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(GoodsPickerState()) }
    var saving by remember { mutableStateOf(false) }

    // Re-applies the initial values whenever initialState changes, which drops any edits made
    // against the previous params.
    LaunchedEffect(initialState) {
        bookId = initialState.bookId
        goods = initialState.goods
        // No usable book id was passed in, so load one in the background.
        if (bookId <= 0L) {
            // If initialState changes before this returns, the effect is cancelled and withContext
            // throws on return, so a stale id is not written.
            bookId = withContext(Dispatchers.IO) { cn.valrorio.book.db.loadNewBookId() }
        }
    }

    DisposableEffect(Unit) {
        // goods is a delegated state property, so reading it here gets its value at dispose time,
        // not the value from the first composition.
        onDispose { GoodsAddControllerCache.save(goods) }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(goods, key = initialState)

    fun onDelete() {
        // Taken before the launch, so the delete targets the goods shown when the action was
        // requested, even if goods changes while the request runs.
        val current = goods
        scope.launch {
            saving = true
            // finally resets saving even if the request throws or the coroutine is cancelled;
            // onBack is reached only when the request returns normally.
            try {
                withContext(Dispatchers.IO) { deleteGoods(current, bookId) }
                onBack()
            } finally {
                saving = false
            }
        }
    }

    fun onSave() {
        scope.launch {
            saving = true
            try {
                // Here goods and bookId are read when the IO block runs, not at the moment save
                // was requested.
                withContext(Dispatchers.IO) { saveGoods(goods, bookId) }
                onBack()
            } finally {
                saving = false
            }
        }
    }

    fun onPickerSelect(item: GoodsPickerItem) {
        // Selecting an item closes the picker and writes the item into goods through
        // applyPickerItem.
        picker = picker.closePicker()
        goods = goods.applyPickerItem(item)
    }

    // submitting || saving merges both busy flags into the single submitting value the content
    // receives; e.g. saving=true gives true even if submitting is false.
    GoodsAddContent(
        goods = goods,
        hasUnsavedChanges = hasUnsavedChanges,
        submitting = submitting || saving,
        picker = picker,
        onBack = onBack,
        onDeleteAction = ::onDelete,
        onSaveAction = ::onSave,
        updateField = { key, value -> goods = goods.updateField(key, value) },
        openBook = { openGoodsBook(onNavigate, bookId) },
        addRow = { goods = goods.addRow() },
        removeRow = { goods = goods.removeLastRow() },
        openPicker = { picker = picker.openPicker() },
        closePicker = { picker = picker.closePicker() },
        dismissSubmitting = { submitting = false },
        clearPicker = { picker = picker.clearPicker() },
        onPickerSelect = ::onPickerSelect,
    )
}


/**
 * Logger tagged "FapiaoGoodsAdd", private to this file.
 */
private val goodsAddLogger = Logger("FapiaoGoodsAdd")

/**
 * Delete call for one goods entry: the service takes a list of ids, so the single id is wrapped
 * with listOf, and the response comes back as a map.
 */
private fun doDeleteRequest(
    userId: Long,
    bookId: Long,
    goods: GoodsAddInfo
): Map<String, Any> {
    return getBookService().deleteGoodsList(
        userId = userId,
        bookId = bookId,
        goodsIds = listOf(goods.id)
    )
}

