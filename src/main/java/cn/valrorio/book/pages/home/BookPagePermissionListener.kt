/*
 * Wraps handlePermissionReload as an event callback bound to a scope and state.
 */
package cn.valrorio.book.pages.home

import kotlinx.coroutines.CoroutineScope

fun permissionReloadListener(scope: CoroutineScope, state: BookPageState): (Any?) -> Unit = { payload ->

	handlePermissionReload(scope, state, payload)
}
