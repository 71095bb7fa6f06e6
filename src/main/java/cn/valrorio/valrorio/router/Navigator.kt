/*
 * Keeps an observable stack of route entries and mirrors it to one of two views: a render list in
 * split mode, or a bound NavHostController using "detail/<instanceId>" destinations in single-pane
 * mode. Push, replace, back and popTo calls change the path stack and then update whichever view
 * is active. routeStore maps instance ids to entries and keeps them after they are popped, until
 * releaseRoute is called for an id no longer on the stack. Switching modes either rebuilds the
 * render list or replays the stack onto the controller. isForward records the direction of the
 * latest change.
 */
package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import cn.valrorio.valrorio.util.RouterUtil
import java.util.concurrent.atomic.AtomicLong

/**
 * Starts at zero; as an AtomicLong it yields distinct values even when incremented from several
 * threads.
 */
internal val routeInstanceIds = AtomicLong(0)

class Navigator {
    // May be null; navigation calls then change only the path and render stacks.
    private var singlePaneController: NavHostController? = null
    private val _pathStack = mutableStateListOf<RouteEntry>()
    // Filled only in split mode and cleared on leaving it; entries flagged closing stay until
    // finishClosingRoute removes them.
    private val _renderStack = mutableStateListOf<RenderedRouteEntry>()
    // Set true by push and replace, false by navBack, popTo and clearMainPathStack;
    // updateCurrentParams leaves it unchanged.
    var isForward by mutableStateOf(true)
        private set
    private var splitModeState by mutableStateOf(false)
    // Entries stay here after being popped, so an id can still be resolved; only releaseRoute
    // removes them.
    private val routeStore = mutableMapOf<Long, RouteEntry>()

    val stack: List<RouteEntry> get() = _pathStack

    val renderStack: List<RenderedRouteEntry> get() = _renderStack

    val current: RouteEntry? get() = _pathStack.lastOrNull()

    // Same entry as current, the top of the path stack.
    val detailRoute: RouteEntry?
        get() = current

    val isSplitMode: Boolean get() = splitModeState

    // Entering split mode rebuilds the render list from the whole path stack, with no entry
    // closing; leaving it drops the list and replays the stack onto the controller.
    fun setSplitMode(value: Boolean) {
        if (splitModeState == value) {
            return
        }
        splitModeState = value
        if (value) {
            _renderStack.clear()
            _renderStack.addAll(_pathStack.map { RenderedRouteEntry(route = it) })
        } else {
            _renderStack.clear()
            syncSinglePaneController()
        }
    }

    // Rebinding replays the stack when the new controller is at "home"; passing null detaches it.
    fun bindSinglePaneController(controller: NavHostController?) {
        singlePaneController = controller
        syncSinglePaneController()
    }

    fun routeByInstanceId(instanceId: Long): RouteEntry? = routeStore[instanceId]

    // Ids still on the path stack are ignored, so a live entry cannot be dropped from the store.
    fun releaseRoute(instanceId: Long) {
        if (_pathStack.any { it.instanceId == instanceId }) {
            return
        }
        routeStore.remove(instanceId)
    }

    // For instance id 7 this gives "detail/7".
    private fun singlePaneDestination(instanceId: Long) = "detail/$instanceId"

    // Replays the path stack onto the single-pane controller when it sits at the home destination.
    private fun syncSinglePaneController() {
        val controller = singlePaneController ?: return
        // The check for "home" keeps the replay from stacking duplicate detail destinations on a
        // controller that already shows them.
        if (isSplitMode || _pathStack.isEmpty() || controller.currentDestination?.route != "home") {
            return
        }
        _pathStack.forEach { route ->
            controller.navigate(singlePaneDestination(route.instanceId))
        }
    }

    // Records the entry in both the stack and the store, then adds a render entry in split mode or
    // navigates the controller otherwise.
    fun pushPathByName(moduleName: String, routeName: String, params: Map<String, Any?> = emptyMap()) {
        val route = RouteEntry(
            name = routeName,
            params = params as Map<String, Any>,
            moduleName = moduleName,
        )
        _pathStack.add(route)
        routeStore[route.instanceId] = route
        if (isSplitMode) {
            _renderStack.add(RenderedRouteEntry(route = route))
        } else {
            singlePaneController?.navigate(singlePaneDestination(route.instanceId))
        }
        isForward = true
    }

    // With an empty stack this acts like a push; otherwise the top entry is swapped and the stack
    // size stays the same.
    fun replacePathByName(moduleName: String, routeName: String, params: Map<String, Any?> = emptyMap()) {
        val nextRoute = RouteEntry(
            name = routeName,
            params = params as Map<String, Any>,
            moduleName = moduleName,
        )
        if (_pathStack.isEmpty()) {
            _pathStack.add(nextRoute)
            routeStore[nextRoute.instanceId] = nextRoute
            if (isSplitMode) {
                _renderStack.add(RenderedRouteEntry(route = nextRoute))
            } else {
                singlePaneController?.navigate(singlePaneDestination(nextRoute.instanceId))
            }
        } else {
            // Read before the overwrite because the render lookup and popUpTo both need the id of
            // the entry being replaced.
            val oldInstanceId = _pathStack.last().instanceId
            _pathStack[_pathStack.lastIndex] = nextRoute
            routeStore[nextRoute.instanceId] = nextRoute
            if (isSplitMode) {
                val renderIndex = _renderStack.indexOfFirst { it.route.instanceId == oldInstanceId }
                if (renderIndex >= 0) {
                    _renderStack[renderIndex] = RenderedRouteEntry(route = nextRoute)
                } else {
                    _renderStack.add(RenderedRouteEntry(route = nextRoute))
                }
            } else {
                singlePaneController?.navigate(singlePaneDestination(nextRoute.instanceId)) {
                    // Popping the old destination inclusively keeps the controller back stack the
                    // same length as the path stack.
                    popUpTo(singlePaneDestination(oldInstanceId)) {
                        inclusive = true
                    }
                }
            }
        }
        isForward = true
    }

    // A delta below 1 counts as 1, so delta 0 pops one entry; with 2 entries a delta of 3 returns
    // false and changes nothing.
    fun navBack(delta: Int = 1): Boolean {
        val safeDelta = delta.coerceAtLeast(1)
        if (_pathStack.size < safeDelta) {
            return false
        }
        if (!isSplitMode) {
            // The controller is popped once for each entry removed, before the path stack shrinks.
            repeat(safeDelta) {
                singlePaneController?.popBackStack()
            }
        }
        repeat(safeDelta) {
            val removed = _pathStack.removeAt(_pathStack.lastIndex)
            if (isSplitMode) {
                val renderIndex = _renderStack.indexOfFirst { entry -> entry.route.instanceId == removed.instanceId }
                if (renderIndex >= 0) {
                    _renderStack.removeAt(renderIndex)
                }
            }
        }
        isForward = false
        return true
    }

    fun clearMainPathStack() {
        if (!isSplitMode) {
            // Pops back to "home" without removing "home" itself.
            singlePaneController?.popBackStack("home", false)
        }
        _pathStack.clear()
        _renderStack.clear()
        isForward = false
    }

    fun canGoBack(): Boolean = _pathStack.isNotEmpty()

    // navBack with the default delta fails only on an empty stack, so onFinish runs only then.
    fun backOrFinish(onFinish: () -> Unit) {
        if (!navBack()) {
            onFinish()
        }
    }

    fun isTopPathNameEqual(routeName: String): Boolean {
        // An empty stack gives false; otherwise both names are normalized before comparing.
        val current = _pathStack.lastOrNull()?.name ?: return false
        return RouterUtil.normalizeRouteNamePath(current) == RouterUtil.normalizeRouteNamePath(routeName)
    }

    fun push(name: String, params: Map<String, Any> = emptyMap()) {
        val path = RouterUtil.normalizeRouteNamePath(name)
        // Names that normalize to empty are ignored; the module name is derived from the
        // normalized path.
        if (path.isEmpty()) {
            return
        }
        val moduleName = RouterUtil.resolveRouteModuleName(path)
        pushPathByName(moduleName, path, params)
    }

    fun replace(name: String, params: Map<String, Any> = emptyMap()) {
        val path = RouterUtil.normalizeRouteNamePath(name)
        if (path.isEmpty()) {
            return
        }
        val moduleName = RouterUtil.resolveRouteModuleName(path)
        replacePathByName(moduleName, path, params)
    }

    fun updateCurrentParams(transform: (Map<String, Any>) -> Map<String, Any>) {
        if (_pathStack.isEmpty()) {
            return
        }
        val oldRoute = _pathStack.last()
        // copy keeps the instanceId, so the render list and routeStore can be updated under the
        // same key, and no controller navigation is needed.
        val nextRoute = oldRoute.copy(params = transform(oldRoute.params))
        _pathStack[_pathStack.lastIndex] = nextRoute
        val renderIndex = _renderStack.indexOfFirst { it.route.instanceId == oldRoute.instanceId }
        if (renderIndex >= 0) {
            _renderStack[renderIndex] = _renderStack[renderIndex].copy(route = nextRoute)
        }
        routeStore[oldRoute.instanceId] = nextRoute
    }

    fun pop(): Boolean = navBack()

    fun popTo(name: String) {
        val target = RouterUtil.normalizeRouteNamePath(name)
        if (target.isEmpty()) {
            return
        }
        // Stops with the first matching entry left on top; if no entry matches, the whole stack is
        // emptied.
        while (_pathStack.isNotEmpty() && RouterUtil.normalizeRouteNamePath(_pathStack.last().name) != target) {
            val removed = _pathStack.removeAt(_pathStack.lastIndex)
            if (isSplitMode) {
                val renderIndex = _renderStack.indexOfFirst { entry -> entry.route.instanceId == removed.instanceId }
                if (renderIndex >= 0) {
                    _renderStack.removeAt(renderIndex)
                }
            } else {
                singlePaneController?.popBackStack()
            }
        }
        isForward = false
    }

    fun finishClosingRoute(instanceId: Long) {
        // Only entries flagged closing are removed; an open entry with the same id is left alone.
        val removeIndex = _renderStack.indexOfFirst { entry ->
            entry.route.instanceId == instanceId && entry.closing
        }
        if (removeIndex >= 0) {
            _renderStack.removeAt(removeIndex)
        }
    }

    fun clear() {
        clearMainPathStack()
    }
}

@Composable
fun rememberNavigator(): Navigator {
    // remember keeps one Navigator across recompositions of the calling composable.
    return remember { Navigator() }
}
