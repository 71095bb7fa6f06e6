package cn.valrorio.valrorio.router

/**
 * Route handler functions that either step back or push a named route with its params.
 */
object ConvertedRouteRegistry {

    /**
     * Every handler in this object is a stateless one-line delegate to RouteActions, so the
     * outcome depends entirely on the RouteActions implementation that callers pass in. Nothing
     * here checks whether there is a screen to go back to.
     */
    fun renderChunk0NavBack3(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * The name and args are handed to pushName as they arrive. An empty name, an unknown name or
     * an empty map is not rejected here and reaches RouteActions as is.
     */
    fun renderChunk0PushName5(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * navBack takes no arguments, so all the NavBack handlers behave the same for a given nav. The
     * numeric suffix is the only thing that tells them apart.
     */
    fun renderChunk0NavBack7(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * Like the other PushName handlers, this one does not copy or filter args before forwarding.
     * Null values in the map are allowed by the Map<String, Any?> type and are passed on.
     */
    fun renderChunk0PushName9(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack11(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName13(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack15(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName17(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack19(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName21(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack23(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName25(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack27(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName29(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack31(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName33(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack35(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName37(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack39(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName41(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack43(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName45(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack47(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName49(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack51(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName53(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack55(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName57(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack59(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName61(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack63(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName65(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack67(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName69(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack71(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName73(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack75(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName77(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack79(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName81(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack83(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName85(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack87(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName89(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack91(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName93(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack95(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName97(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack99(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName101(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack103(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName105(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack107(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName109(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack111(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName113(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack115(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName117(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack119(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName121(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack123(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName125(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack127(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName129(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack131(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName133(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack135(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName137(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * From here the handlers stop strictly alternating. 139, 141 and 143 are three NavBack
     * handlers in a row, and each call steps back once, so calling them in sequence steps back
     * three times.
     */
    fun renderChunk0NavBack139(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * This body is identical to 139 and 143. Changing one of them does not change the others.
     */
    fun renderChunk0NavBack141(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * This is the last of three consecutive NavBack handlers before pushing resumes at 145.
     */
    fun renderChunk0NavBack143(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName145(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack147(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName149(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack151(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName153(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack155(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName157(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack159(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName161(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack163(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName165(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack167(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName169(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack171(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName173(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * This is one of two PushName handlers in a row, 173 and 175. Each call pushes its own route,
     * so calling both pushes two routes.
     */
    fun renderChunk0PushName175(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack177(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName179(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * Here 179 and 181 are again two consecutive PushName handlers with identical bodies.
     */
    fun renderChunk0PushName181(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * 183 and 185 close the object as two NavBack handlers. Calling both steps back twice.
     */
    fun renderChunk0NavBack183(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0NavBack185(nav: RouteActions) {
        nav.navBack()
    }

}
