/*
 * Renders the page for a route by offering its path and entry to twenty-two chunk functions in
 * turn. Each chunk returns a Boolean, and the first one that returns true has handled the route.
 */
package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable

internal object ConvertedRouteRegistry {
    @Composable
    fun Render(
        path: String?,
        entry: RouteEntry?,
        actions: RouteActions,
    ) {
        // If either the path or the entry is null, nothing is rendered.
        val stablePath = path ?: return
        val stableEntry = entry ?: return
        // The branches are tried top to bottom, and later chunks are not called once one returns
        // true. If two chunks accept the same path, the lower-numbered one wins, and if none
        // accepts it the call renders nothing.
        when {
            renderChunk0(stablePath, stableEntry, actions) -> Unit
            renderChunk1(stablePath, stableEntry, actions) -> Unit
            renderChunk2(stablePath, stableEntry, actions) -> Unit
            renderChunk3(stablePath, stableEntry, actions) -> Unit
            renderChunk4(stablePath, stableEntry, actions) -> Unit
            renderChunk5(stablePath, stableEntry, actions) -> Unit
            renderChunk6(stablePath, stableEntry, actions) -> Unit
            renderChunk7(stablePath, stableEntry, actions) -> Unit
            renderChunk8(stablePath, stableEntry, actions) -> Unit
            renderChunk9(stablePath, stableEntry, actions) -> Unit
            renderChunk10(stablePath, stableEntry, actions) -> Unit
            renderChunk11(stablePath, stableEntry, actions) -> Unit
            renderChunk12(stablePath, stableEntry, actions) -> Unit
            renderChunk13(stablePath, stableEntry, actions) -> Unit
            renderChunk14(stablePath, stableEntry, actions) -> Unit
            renderChunk15(stablePath, stableEntry, actions) -> Unit
            renderChunk16(stablePath, stableEntry, actions) -> Unit
            renderChunk17(stablePath, stableEntry, actions) -> Unit
            renderChunk18(stablePath, stableEntry, actions) -> Unit
            renderChunk19(stablePath, stableEntry, actions) -> Unit
            renderChunk20(stablePath, stableEntry, actions) -> Unit
            renderChunk21(stablePath, stableEntry, actions) -> Unit
        }
    }
}
