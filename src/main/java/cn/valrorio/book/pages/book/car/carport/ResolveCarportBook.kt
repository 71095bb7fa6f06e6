/*
 * Turns the route's book entry into CarportBookData by delegating to resolveBook, suspending until
 * that finishes.
 */
package cn.valrorio.book.pages.book.car.carport

/**
 * 解析账本信息。
 */
private class ResolveCarportBook(
    private val parsedRoute: CarportRouteState
) {
    /** 解析账本信息。 */
    suspend operator fun invoke(): CarportBookData {
        return resolveBook(parsedRoute.book)
    }
}
