package cn.valrorio.book.pages.book.adjust_price.records.cars.components.stock

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.book.pages.book.adjust_price.cars.components.stock.Stock as CarsStock

/**
 * Wraps the shared car stock list for price-adjustment records, fixing the third argument to true
 * so callers cannot change it. The remaining parameters pass straight through, and readOnly
 * defaults to true.
 */
@Composable
fun Stock(
    ids: List<Any> = emptyList(),
    reloadSignal: Int = 0,
    readOnly: Boolean = true,
    modifier: Modifier = Modifier,
    onChange: (List<Any>) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Delegates to the shared car stock list, always passing true as the third argument
    CarsStock(
        ids,
        reloadSignal,
        true,
        readOnly,
        modifier,
        onChange,
        onNavigate
    )
}
