/*
 * Exposes a Cars composable in this package that delegates to the adjust-price Cars composable. It
 * passes each parameter by name, and here readOnly and filterByIds default to true.
 */
package cn.valrorio.book.pages.book.adjust_price.records.cars.components.cars

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.book.pages.book.adjust_price.cars.components.cars.Cars as CarsComponent
import cn.valrorio.common.components.LabelPickerController

/**
 * The inner component's navigation arguments pass through orEmpty() before reaching onNavigate, so
 * a null map arrives as an empty map and the callback never receives null.
 */
@Composable
fun Cars(
    status: String = "",
    ids: List<Any> = emptyList(),
    storeId: Long = 0,
    reloadSignal: Int = 0,
    filterByIds: Boolean = true,
    readOnly: Boolean = true,
    sortPickerController: LabelPickerController? = null,
    modifier: Modifier = Modifier,
    onChange: (List<Any>) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Passes every argument through unchanged.
    CarsComponent(
        status = status,
        ids = ids,
        storeId = storeId,
        reloadSignal = reloadSignal,
        filterByIds = filterByIds,
        readOnly = readOnly,
        sortPickerController = sortPickerController,
        modifier = modifier,
        onChange = onChange,
        onNavigate = { route, args -> onNavigate(route, args.orEmpty()) },
    )
}
