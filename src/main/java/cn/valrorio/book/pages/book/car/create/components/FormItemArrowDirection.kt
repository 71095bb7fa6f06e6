/*
 * The two directions a form item's arrow can point: right or bottom.
 */
package cn.valrorio.book.pages.book.car.create.components

enum class FormItemArrowDirection {
    Right, Bottom
}
