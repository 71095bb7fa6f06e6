/*
 * Declares three finance render kinds, in the order Cost, Sale and Profit.
 */
package cn.valrorio.book.pages.book.car.export_car

enum class FinanceRenderType {
    Cost,
    Sale,
    Profit
}
