package cn.valrorio.valrorio.router

// Small helper functions that forward navigation-back and push-by-name requests
// to a RouteActions instance.
object ConvertedRouteRegistry {
    /**
     * Every function here is a one-line pass-through: nothing is checked, caught or changed, so
     * any failure or effect comes from the RouteActions implementation alone.
     */
    internal fun renderChunk4NavBack747(actions: RouteActions) { actions.navBack() }
    /**
     * The name and params map go to pushName unchanged; an empty map or null values inside it are
     * passed along as they are, with no filtering.
     */
    internal fun renderChunk4PushName749(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * This body is identical to renderChunk4NavBack747; callers depend on the distinct name, so
     * changing one does not change the others.
     */
    internal fun renderChunk4NavBack751(actions: RouteActions) { actions.navBack() }
    /**
     * Same forwarding as renderChunk4PushName749; params is read-only here, so this object never
     * alters the caller's map.
     */
    internal fun renderChunk4PushName753(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack755(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName757(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack759(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName761(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * From here the NavBack and PushName functions no longer strictly alternate; the suffix number
     * is the only thing telling them apart, so keep each name exactly as it is.
     */
    internal fun renderChunk4NavBack763(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack765(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack767(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack769(actions: RouteActions) { actions.navBack() }
    /**
     * Duplicate key names or routes are not detected here; whatever pushName does with a repeated
     * or unknown name is what the caller gets.
     */
    internal fun renderChunk4PushName771(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack773(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName775(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack777(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName779(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack781(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName783(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack785(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName787(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * Each back request is forwarded exactly once per call, so calling two of these in a row asks
     * RouteActions to go back twice.
     */
    internal fun renderChunk4NavBack789(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName791(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack793(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack795(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName797(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack799(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack801(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName803(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack805(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName807(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack809(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName811(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack813(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName815(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack817(actions: RouteActions) { actions.navBack() }
    /**
     * Members are internal, so only code in the same module can call them; renaming or removing
     * one breaks those callers at compile time, not at run time.
     */
    internal fun renderChunk4PushName819(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack821(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName823(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack825(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName827(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack829(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName831(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack833(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack835(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName837(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack839(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName841(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack843(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName845(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack847(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName849(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack851(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName853(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack855(actions: RouteActions) { actions.navBack() }
    /**
     * Being an object, this holds no state of its own; the RouteActions passed in decides which
     * navigation stack is affected.
     */
    internal fun renderChunk4PushName857(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
}
