package cn.valrorio.valrorio.router

// Helper functions that each forward a navigation step to RouteActions,
// either going back (navBack) or pushing a named route (pushName).
object ConvertedRouteRegistry {

    @JvmStatic
    internal fun back505(actions: RouteActions): Unit {
        // This is the no-argument navBack overload, not navBack(Int). Changing it to navBack(1)
        // only keeps the same behaviour if RouteActions treats the two the same way.
        actions.navBack()
    }

    /**
     * Every push helper has the same signature and body. Because the object keeps no state, any
     * two helpers with the same shape behave the same for the same RouteActions and arguments.
     */
    @JvmStatic
    internal fun push507(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        // The name and params go through untouched: this layer neither checks that the name is a
        // known route nor drops null values from the map, since the map type allows them.
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back509(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push511(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back513(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push515(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back517(actions: RouteActions): Unit {
        actions.navBack()
    }

    // Goes back the given number of steps.
    @JvmStatic
    internal fun backSteps519(actions: RouteActions, steps: Int): Unit {
        // The step count is passed through unchanged, with no range check here, so zero, negative
        // or oversized values get whatever handling RouteActions.navBack(Int) gives them.
        actions.navBack(steps)
    }

    @JvmStatic
    internal fun push521(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back523(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push525(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back527(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push529(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back531(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push533(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back535(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push537(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back539(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push541(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back543(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push545(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back547(actions: RouteActions): Unit {
        actions.navBack()
    }

    /**
     * The two back helpers here, like the pair at 239 and 244, sit next to each other with no push
     * between them. Each is still a separate entry point, so callers that use either one keep
     * working only while both exist.
     */
    @JvmStatic
    internal fun back549(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push551(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back553(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push555(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back557(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push559(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back561(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push563(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back565(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push567(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back569(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push571(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back573(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push575(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back577(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push579(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back581(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push583(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back585(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push587(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back589(actions: RouteActions): Unit {
        actions.navBack()
    }

    /**
     * Params are read only as a Map, so a caller's MutableMap changed after this call is seen by
     * RouteActions only if that class keeps the reference. Nothing here copies it.
     */
    @JvmStatic
    internal fun push591(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back593(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push595(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back597(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun back599(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push601(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back603(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push605(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back607(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push609(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back611(actions: RouteActions): Unit {
        actions.navBack()
    }
}
