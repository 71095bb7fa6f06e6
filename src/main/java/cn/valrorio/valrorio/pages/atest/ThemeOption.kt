/*
 * Pairs a title with a ThemeMode; data-class equality compares both.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ThemeMode

data class ThemeOption(val title: String, val mode: ThemeMode)
