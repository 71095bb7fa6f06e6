package cn.valrorio.book.pages.book.car.car_label

/**
 * 根据路由状态中的 Book 解析 Book 数据。
 */
suspend fun resolveBookFromRoute(parsedRoute: CarLabelRouteState): CarLabelBookData {
    // Only the book carried by the route is passed on; the selected names and IDs are ignored
    // here.
    return resolveBook(parsedRoute.book)
}
