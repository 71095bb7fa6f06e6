/*
 * Pairs a label string with its integer index.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class FeatureLabel(
    val index: Int, val label: String
)
