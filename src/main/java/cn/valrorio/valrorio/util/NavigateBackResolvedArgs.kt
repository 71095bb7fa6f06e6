/*
 * Pairs back-navigation options with guard options, each starting from its defaults.
 */
package cn.valrorio.valrorio.util

internal data class NavigateBackResolvedArgs(
    val backOptions: NavigateBackOptions = NavigateBackOptions(),
    val guardOptions: RouteGuardOptions = RouteGuardOptions()
)
