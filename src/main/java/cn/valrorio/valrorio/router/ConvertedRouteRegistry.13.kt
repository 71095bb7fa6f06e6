package cn.valrorio.valrorio.router

// Small helpers that each either go back in navigation or push a named route
// with its parameters onto a RouteActions target.
object ConvertedRouteRegistry {

    /**
     * Each navBack helper forwards straight to RouteActions.navBack with no guard. Whether going
     * back from the first screen is ignored or fails depends only on the RouteActions
     * implementation, not on this object.
     */
    private fun renderChunk5NavBack859(actions: RouteActions): Unit {
        actions.navBack()
    }

    /**
     * Each pushName helper hands name and params to RouteActions.pushName unchanged, with no check
     * on an empty name or an empty map. What a blank name or missing key does is left wholly to
     * the RouteActions implementation.
     */
    private fun renderChunk5PushName861(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack863(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName865(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack867(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName869(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack871(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName873(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack875(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName877(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack879(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName881(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack883(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName885(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack887(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName889(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack891(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName893(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack895(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName897(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack899(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName901(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack903(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName905(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack907(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName909(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack911(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName913(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack915(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName917(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack919(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName921(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack923(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName925(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack927(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName929(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack931(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName933(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack935(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName937(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack939(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName941(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack943(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName945(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack947(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName949(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack951(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName953(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack955(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName957(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack959(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName961(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack963(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName965(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack967(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName969(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack971(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName973(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack975(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName977(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack979(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName981(actions: RouteActions, name: String, params: Map<*, *>): Unit {
        actions.pushName(name, params)
    }

}
