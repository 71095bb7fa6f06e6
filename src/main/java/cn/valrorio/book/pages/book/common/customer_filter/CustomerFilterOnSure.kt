package cn.valrorio.book.pages.book.common.customer_filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Collects the selected options into a payload, stores it and returns to the previous page.
internal fun onSure(
    types: MutableState<List<CustomerFilterOption>>,
    levels: MutableState<List<CustomerFilterOption>>,
    customerSources: MutableState<List<CustomerFilterOption>>,
    books: MutableState<List<CustomerFilterOption>>,
    latestOnBack: State<() -> Unit>,
    callbackId: MutableState<String>,
) {
    // The payload is stored before navigating back so the previous page can read it as soon as it
    // resumes; unselected options are dropped, and an empty list means nothing chosen.
    CacheStore.put(
        CUSTOMER_FILTER_SOURCE,
        CustomerFilterPayload(
            types = types.value.filter { it.selected }.map { it.name },
            levels = levels.value.filter { it.selected }.map { it.name },
            customerSources = customerSources.value.filter { it.selected }.map { it.name },
            links = books.value.filter { it.selected }.map {
                // Links keep the book id with the name.
                CustomerFilterLink(bookId = it.bookId, name = it.name)
            }
        )
    )
    // The callback key is written before going back, like the payload, and only when non-blank,
    // so a blank id never becomes a cache key.
    if (callbackId.value.isNotBlank()) {
        CacheStore.put(callbackId.value, CUSTOMER_FILTER_SOURCE)
    }
    latestOnBack.value()
}
