/*
 * Names the three kinds of entry a choice can stand for.
 */
package cn.valrorio.payment.components.payfor

internal enum class PayForChoiceType { USER, BOOK, SHOP }
