/*
 * Holds two flags that let dispose skip clearing the page cache.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

internal class StatisticsAnalysisNavigationLifecycle {
    var childNavigation = false
    var explicitExit = false
}
