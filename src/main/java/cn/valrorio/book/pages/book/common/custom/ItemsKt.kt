/*
 * Drives the custom items page: opening the custom edit page behind a loading guard and permission
 * checks, handling item taps in single or multi mode, confirming a multi-selection, and deciding
 * which options match the search or appear marked. All page state lives in Compose MutableState
 * objects owned by the caller and passed into each function, so these functions read and write the
 * caller's state directly. Navigation and results go back through the latest back callback, read
 * from State at call time.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.EventUtil

suspend fun BookCommonCustomItemsPage_onCustom(
    scope: CoroutineScope,
    logger: Logger,
    loading: MutableState<Boolean>,
    book: MutableState<CustomItemsBookInfo>,
    lastAuthRefreshTime: MutableState<Long>,
    type: MutableState<String>,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
    titleInput: MutableState<String>,
    parent: MutableState<String>,
    customItems: MutableState<List<CustomItemsOption>>,
) {
    // Re-entrancy guard: a second call while loading returns here, before the try, so it neither
    // resets the flag nor waits in the finally block.
    if (loading.value) return
    loading.value = true
    val minSpinnerMs = 600L
    val startTime = System.currentTimeMillis()
    try {
        // With local permission the auth refresh runs in the background without delaying
        // navigation; without it the refresh is awaited with shouldRefresh = true, so the role and
        // customItem checks below read the refreshed book.
        if (hasCustomPermissionByLocal(book)) {
            scope.launch {
                bookCommonCustomItemsPageRefreshBookAuthIfNeeded(book, lastAuthRefreshTime, logger, shouldRefresh = false)
            }
        } else {
            bookCommonCustomItemsPageRefreshBookAuthIfNeeded(book, lastAuthRefreshTime, logger, shouldRefresh = true)
        }

        // 检查管理员权限
        val isAdmin = book.value.bookRole == "管理员" || book.value.managerRole

        // Non-admins need a loaded type and the customItem flag; these early returns sit inside
        // the try, so the finally block still holds the spinner for the minimum time.
        if (!isAdmin) {
            if (type.value.isBlank()) {
                Uni.showToast("请稍后")
                return
            }
            if (!book.value.customItem) {
                bookCommonCustomItemsPageShowPermissionAlertDialog()
                return
            }
        }
        navigator.value.invoke(
            "pages/book/common/custom/edit",
            mapOf(
                "title" to bookCommonCustomItemsPageEditTitle(type, titleInput),
                "type" to type.value,
                "parent" to parent.value,
                "book" to book.value.toRouteMap(),
                "customItems" to customItems.value.map { it.toRouteMap() }
            )
        )
    } catch (e: Exception) {
        logger.error("[CustomItems] open custom edit failed", e.message ?: "")
        Uni.showFailToast("打开页面失败")
    } finally {
        // Keep the loading state visible for at least minSpinnerMs
        val elapsed = System.currentTimeMillis() - startTime
        // If opening took 150 ms the loading flag stays on for another 450 ms; at 800 ms there is
        // no delay.
        if (elapsed < minSpinnerMs) {
            delay(minSpinnerMs - elapsed)
        }
        loading.value = false
    }
}

// Helpers of the custom items page: item click handling, confirm and search filtering,
// and the effects that subscribe to events and lifecycle.
// Members used here but declared elsewhere in the file:
//   private fun emitTextValue(state: MutableState<String>, value: String)
//   fun emitSelectValue(typeState: MutableState<String>, eventState: MutableState<String>, id: Long, value: String)
//   private fun showCancelConfirmDialog(scope: CoroutineScope, textInput: MutableState<String>, typeState: MutableState<String>, eventState: MutableState<String>, latestOnBack: State<() -> Unit>)

fun onItemClick(
    scope: CoroutineScope,
    multiModeState: MutableState<Boolean>,
    selectionEnabledState: MutableState<Boolean>,
    textInputState: MutableState<String>,
    typeState: MutableState<String>,
    eventState: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    selectedItemsState: MutableState<List<String>>,
    option: CustomItemsOption,
) {
    val id = option.id
    val itemName = option.itemName

    // Single mode: with selection enabled, tapping the item already in the text asks whether to
    // cancel instead of picking it again; otherwise the text takes the item name.
    if (!multiModeState.value) {
        if (selectionEnabledState.value) {
            if (textInputState.value == itemName) {
                bookCommonCustomItemsPageShowCancelConfirmDialog(scope, textInputState, typeState, eventState, latestOnBack)
                return
            } else {
                textInputState.value = itemName
            }
        } else {
            textInputState.value = itemName
        }

        // The value is emitted after 100 ms, and the back callback is read only then, so it is the
        // latest one.
        scope.launch {
            delay(100)
            emitSelectValue(typeState, eventState, id, itemName)
            latestOnBack.value()
        }
        return
    }

    // In multi mode the 不标记 item or a blank name clears the whole selection instead of toggling.
    if (itemName == "不标记" || itemName.isBlank()) {
        selectedItemsState.value = emptyList()
        return
    }

    // Toggle: with ["A","B"], tapping "A" gives ["B"] and tapping "C" gives ["A","B","C"].
    selectedItemsState.value = if (selectedItemsState.value.contains(itemName)) {
        selectedItemsState.value.filter { it != itemName }
    } else {
        selectedItemsState.value + itemName
    }
}

fun onSure(
    selectedItemsState: MutableState<List<String>>,
    textState: MutableState<String>,
    latestOnBack: State<() -> Unit>,
) {
    // The selection is sent as one comma-joined string, e.g. ["A","B"] becomes "A,B"; an empty
    // selection sends an empty string.
    emitTextValue(textState, selectedItemsState.value.joinToString(separator = ","))
    latestOnBack.value()
}

fun isContains(
    multiModeState: MutableState<Boolean>,
    carTypeState: MutableState<String>,
    priceTypeState: MutableState<String>,
    option: CustomItemsOption,
): Boolean {
    // The 不标记 item counts as contained in multi mode; otherwise it is contained only when carType
    // is car or newCar and priceType is one of the two price labels and equals the option name.
    return when {
        option.itemName == "不标记" && multiModeState.value -> true
        else -> {
            (carTypeState.value == "car" || carTypeState.value == "newCar") &&
                (priceTypeState.value == "收车价" || priceTypeState.value == "销售价") && (priceTypeState.value == option.itemName)
        }
    }
}

internal fun isSearch(textState: MutableState<String>, option: CustomItemsOption): Boolean {
    val search = textState.value
    val item = option.itemName

    // Matching works in both directions: search "AB" matches items "A" and "ABC". A blank search
    // matches everything, and an empty item name matches any search.
    return if (search.isNotBlank()) {
        item.contains(search) || search.contains(item)
    } else {
        true
    }
}

fun isShow(
    multiModeState: MutableState<Boolean>,
    selectedItemsState: MutableState<List<String>>,
    textInputState: MutableState<String>,
    option: CustomItemsOption,
): Boolean {
    // In single mode the text must contain the item name, and what is left after removing every
    // occurrence must be blank or a number: "A2.5" with item "A" leaves "2.5", so it is shown,
    // while "AB" leaves "B", so it is not.
    return if (multiModeState.value) {
        selectedItemsState.value.contains(option.itemName)
    } else {
        if (textInputState.value.isNotBlank() && option.itemName.isNotBlank()) {
            if (textInputState.value.contains(option.itemName)) {
                val str = textInputState.value.replace(option.itemName, "")
                str.isBlank() || str.toDoubleOrNull() != null
            } else {
                false
            }
        } else {
            false
        }
    }
}
