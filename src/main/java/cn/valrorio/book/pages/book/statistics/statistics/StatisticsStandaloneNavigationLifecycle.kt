/*
 * Either flag set stops page disposal from resetting the tab cache.
 */
package cn.valrorio.book.pages.book.statistics.statistics

internal class StatisticsStandaloneNavigationLifecycle {
    var childNavigation: Boolean = false
    var explicitExit: Boolean = false
}
