package cn.valrorio.book.pages.book.car.car_details

private suspend fun loadInitialState(params: Map<String, Any?>): CarDetailsState {
    // Builds the starting page state from the route parameters.
    return readInitialState(params)
}

/**
 * Builds the starting state from the route arguments alone, without suspending.
 */
fun loadInitialState(route: Map<String, Any?>): CarDetailsState = readInitialState(route)
