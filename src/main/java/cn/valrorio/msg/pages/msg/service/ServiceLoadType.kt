/*
 * Distinguishes the two service loading modes, Reload and LoadMore.
 */
package cn.valrorio.msg.pages.msg.service

internal enum class ServiceLoadType {
    Reload,
    LoadMore,
}
