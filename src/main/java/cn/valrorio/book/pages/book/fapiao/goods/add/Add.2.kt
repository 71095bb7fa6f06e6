package cn.valrorio.book.pages.book.fapiao.goods.add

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

@Composable
fun BookFapiaoGoodsAddAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // This is recomputed only when params change.
    val initialState = remember(params) { params.toGoodsAddInitialState() }
    val scope = rememberCoroutineScope()
    var bookId by remember { mutableLongStateOf(initialState.bookId) }
    var goods by remember { mutableStateOf(initialState.goods) }
    var submitting by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(GoodsPickerState()) }
    var saving by remember { mutableStateOf(false) }

    // The remember initializers above run only once, so this effect re-applies the book id and
    // goods whenever new params produce a new initial state.
    LaunchedEffect(initialState) {
        bookId = initialState.bookId
        goods = initialState.goods
        // No usable book id was passed in, so load one in the background.
        if (bookId <= 0L) {
            bookId = withContext(Dispatchers.IO) { cn.valrorio.book.db.loadNewBookId() }
        }
    }

    DisposableEffect(Unit) {
        // The effect reads the state holder on dispose, so the cache receives the latest goods,
        // not the value from the first composition.
        onDispose { GoodsAddControllerCache.save(goods) }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(goods, key = initialState)

    fun onDelete() {
        // This captures the goods at tap time, so edits made while the delete is running do not
        // change what gets deleted.
        val current = goods
        scope.launch {
            saving = true
            try {
                withContext(Dispatchers.IO) { deleteGoods(current, bookId) }
                // Navigation back happens only if the delete returns normally; on an exception the
                // finally block still clears saving.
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
                withContext(Dispatchers.IO) { saveGoods(goods, bookId) }
                onBack()
            } finally {
                saving = false
            }
        }
    }

    fun onPickerSelect(item: GoodsPickerItem) {
        picker = picker.closePicker()
        goods = goods.applyPickerItem(item)
    }

    GoodsAddContent(
        goods = goods,
        hasUnsavedChanges = hasUnsavedChanges,
        submitting = submitting,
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
