/*
 * Declares one event name constant and three top-level state objects; each object is built once
 * when this file's properties first initialize, and all callers then share that same instance.
 */
package cn.valrorio.common.models

const val MINISHOP_POSTER_FAVORITE_CHANGED_EVENT = "minishop.poster.favorite.changed"

val minishopSharedState = MinishopSharedState()

val minishopContactAliasSyncState = MinishopContactAliasSyncState()

val minishopPosterSharedState = MinishopPosterSharedState()
