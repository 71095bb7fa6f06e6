/*
 * Suspends until the connect deferred completes, then returns its success flag.
 */
package cn.valrorio.common.services

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitConnectResult(deferred: CompletableDeferred<Boolean>): Boolean = deferred.await()
