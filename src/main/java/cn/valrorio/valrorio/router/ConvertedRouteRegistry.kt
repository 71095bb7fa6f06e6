package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import cn.valrorio.valrorio.util.RouterUtil

internal object ConvertedRouteRegistry {

    /**
     * Render a converted route name across converted route maps.
     */
    @Composable
    fun Render(route: RouteEntry, actions: RouteActions): Boolean {
        val routeName = RouterUtil.normalizeRouteNamePath(route.name)
        // any stops at the first renderer that returns true, so an earlier variant or chunk wins
        // over later ones.
        return routeNameVariants(routeName).any { name ->
            BookRouteRegistry.Render(name, route, actions) ||
            renderChunk0(name, route, actions) ||
            renderChunk1(name, route, actions) ||
            renderChunk2(name, route, actions) ||
            renderChunk3(name, route, actions) ||
            renderChunk4(name, route, actions) ||
            renderChunk5(name, route, actions) ||
            renderChunk6(name, route, actions) ||
            renderChunk7(name, route, actions) ||
            renderChunk8(name, route, actions) ||
            renderChunk9(name, route, actions) ||
            renderChunk10(name, route, actions)
        }
    }

    private fun routeNameVariants(name: String): List<String> {
        // An empty name gives no variants, so Render returns false.
        if (name.isEmpty()) {
            return emptyList()
        }
        // The linked set drops duplicate variants but keeps this order, so the exact name is
        // always tried first.
        return linkedSetOf(
            name,
            name.replace('-', '_'),
            name.replace('_', '-'),
            toRegistryRouteName(name),
            toRegistryRouteName(name).replace('_', '-')
        ).toList()
    }

    private fun toRegistryRouteName(name: String): String {
        return name.split('/').joinToString("/") { segment ->
            toRegistryRouteSegmentName(segment)
        }
    }

    private fun toRegistryRouteSegmentName(segment: String): String {
        // Hyphens become underscores first, so the previous != '_' check treats either one as a
        // separator.
        val kebab = segment.replace('-', '_')
        return buildString(kebab.length) {
            kebab.forEachIndexed { index, ch ->
                val previous = kebab.getOrNull(index - 1)
                val next = kebab.getOrNull(index + 1)
                // An uppercase letter starts a new word after a lowercase letter or digit, or
                // before a lowercase letter, so "HTMLPage" becomes "html_page" and "bookDetail"
                // becomes "book_detail".
                if (
                    ch.isUpperCase() &&
                    index > 0 &&
                    previous != '_' &&
                    (previous?.isLowerCase() == true || previous?.isDigit() == true || next?.isLowerCase() == true)
                ) {
                    append('_')
                }
                append(ch.lowercaseChar())
            }
        }
    }

}
