package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import org.json.JSONArray
import org.json.JSONObject

// JSON and reflection helpers for turning values into maps and lists, state accessors
// and setters, and the restart entry points that call the stock screens again.
private fun toJsonValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL becomes a real null so callers never see the org.json sentinel. Nested
    // objects and arrays are converted recursively, so the result holds only maps, lists and plain
    // values.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMapValue()
    is JSONArray -> value.toListValue()
    else -> value
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the order in which keys() yields the keys.
    val mapped = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt() returns null for a missing key instead of throwing, and the value is converted the
        // same way as the top level.
        mapped[key] = toJsonValue(opt(key))
    }
    return mapped
}

/**
 * The list is sized once from length(). opt(index) gives null for an empty slot, so nulls stay in
 * place and indices still line up with the array.
 */
private fun JSONArray.toListValue(): List<Any?> = List(length()) { index ->
    toJsonValue(opt(index))
}

// Reads all non-static fields of the receiver; null when it has none or reading fails.
private fun Any.toFieldMap(): Map<String, Any?>? = runCatching {
    // Only fields declared on the runtime class itself are read, not those inherited from
    // superclasses. Static fields are dropped because they do not belong to the instance.
    val fields = this@toFieldMap.javaClass.declaredFields.filter { field ->
        !java.lang.reflect.Modifier.isStatic(field.modifiers)
    }
    // This return leaves toFieldMap, because runCatching is inline, so a class with no instance
    // fields yields null rather than an empty map.
    if (fields.isEmpty()) return null

    // If any field read throws, runCatching turns the whole result into null, never a partial map.
    buildMap {
        fields.forEach { field ->
            field.isAccessible = true
            // Private fields can only be read after isAccessible is set above. Nested JSON values
            // are converted like the rest.
            put(field.name, toJsonValue(field.get(this@toFieldMap)))
        }
    }
}.getOrNull()

/**
 * Each restart function passes its arguments unchanged and in the same order to the composable it
 * names, so their signatures must stay in step.
 */
@Composable
internal fun restartStock(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    Stock(params, modifier, onBack, onNavigate)
}

@Composable
internal fun restartBookCommonStockStockPage(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

@Composable
internal fun restartStockTopBarButton(text: String, modifier: Modifier, width: Dp, height: Dp, shape: RoundedCornerShape, enabled: Boolean, onClick: () -> Unit) {
    StockTopBarButton(text, modifier, width, height, shape, enabled, onClick)
}

@Composable
internal fun restartStockSelectedChip(item: StockSelectedFilterItem, onRemove: () -> Unit) {
    StockSelectedChip(item, onRemove)
}

@Composable
internal fun restartStockListItem(bill: Bill, text: String, selected: Boolean, selectable: Boolean, onClick: () -> Unit) {
    StockListItem(bill, text, selected, selectable, onClick)
}

@Composable
internal fun restartStockEmptyState(loading: Boolean, modifier: Modifier) {
    StockEmptyState(loading, modifier)
}

@Composable
internal fun restartCommonStockPage(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    CommonStockPage(params, modifier, onBack, onNavigate)
}

@Composable
internal fun restartCommonStockPageBuilder(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    CommonStockPageBuilder(params, modifier, onBack, onNavigate)
}

@Composable
internal fun restartStockComponent(keyword: String, loading: Boolean, firstTime: Long, secondTime: Long, firstFlag: Boolean, secondFlag: Boolean, label: String, thirdFlag: Boolean, bills: List<Bill>, count: Int, modifier: Modifier, onBillClick: (Bill) -> Unit, onShareBills: (StockStockShareBillsPayload) -> Unit, onBillsChange: (StockBillsChangePayload) -> Unit, onBillLongClick: (Bill) -> Unit, onFilterChange: (StockFilterParams) -> Unit, onTextChange: (String) -> Unit, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    StockComponent(keyword, loading, firstTime, secondTime, firstFlag, secondFlag, label, thirdFlag, bills, count, modifier, onBillClick, onShareBills, onBillsChange, onBillLongClick, onFilterChange, onTextChange, onBack, onNavigate)
}

@Composable
internal fun restartStockTopBar(title: String, filters: List<StockSelectedFilterItem>, showFilters: Boolean, modifier: Modifier, onFilterRemove: (StockSelectedFilterItem) -> Unit, onSearchChange: (String) -> Unit, onFirstAction: () -> Unit, onSecondAction: () -> Unit, onThirdAction: () -> Unit, onFourthAction: () -> Unit, onFilterClick: (StockSelectedFilterItem) -> Unit, onFifthAction: () -> Unit) {
    StockTopBar(title, filters, showFilters, modifier, onFilterRemove, onSearchChange, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFilterClick, onFifthAction)
}

/**
 * Reading state.value at call time returns whatever lambda the State holds now, not one captured
 * earlier.
 */
private fun readShareBillsCallback(state: State<(StockStockShareBillsPayload) -> Unit>): (StockStockShareBillsPayload) -> Unit = state.value

private fun readBillsChangeCallback(state: State<(StockBillsChangePayload) -> Unit>): (StockBillsChangePayload) -> Unit = state.value

private fun readFirstBillCallback(state: State<(Bill) -> Unit>): (Bill) -> Unit = state.value

private fun readNavigateCallback(state: State<(String, Map<String, Any?>) -> Unit>): (String, Map<String, Any?>) -> Unit = state.value

private fun readSecondBillCallback(state: State<(Bill) -> Unit>): (Bill) -> Unit = state.value

private fun readFilterParamsCallback(state: State<(StockFilterParams) -> Unit>): (StockFilterParams) -> Unit = state.value

/**
 * Writing intValue notifies Compose, which recomposes the readers of this state.
 */
private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setThirdTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondTextState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Assigning a new value notifies readers of the state. Equal values may not trigger recomposition
 * under the default equality policy.
 */
private fun setConditionState(state: MutableState<StockCondition>, value: StockCondition) {
    state.value = value
}

private fun setIdListState(state: MutableState<List<Long>>, value: List<Long>) {
    state.value = value
}

private fun setFilterParamsState(state: MutableState<StockFilterParams>, value: StockFilterParams) {
    state.value = value
}

private fun setBillsState(state: MutableState<List<Bill>>, value: List<Bill>) {
    state.value = value
}

private fun setFirstTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readTopBarButtonFlag(state: State<Boolean>): Boolean = state.value
