/*
 * Pairs an integer value with a display label for a selectable rule.
 */
package cn.valrorio.finance.pages.bookset.manage.create

internal data class RuleOption(val value: Int, val label: String)
