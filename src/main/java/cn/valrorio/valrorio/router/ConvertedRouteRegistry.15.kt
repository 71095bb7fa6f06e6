package cn.valrorio.valrorio.router

// Small route-action handlers that navigate back or push a named route.
object ConvertedRouteRegistry {
    /**
     * Every navBackRouteN in this object has the same body and only delegates to
     * actions.navBack(), so its behaviour on an empty back stack is whatever RouteActions does
     * there. No state is kept here, so calling it twice simply calls navBack twice.
     */
    fun navBackRoute14(actions: RouteActions) { actions.navBack() }
    /**
     * Every pushRouteN forwards name and params to actions.pushName unchanged, with no check here.
     * An empty name, an empty map, or null keys and values (the map type allows them) reach
     * pushName as given. The map is handed on as the same reference, so any change the caller
     * makes to it afterwards is seen by whatever pushName kept.
     */
    fun pushRoute14(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    /**
     * Each numbered pair is a separate function even though the bodies match. Editing one pair,
     * for example adding a guard to pushRoute15, leaves the other numbers unchanged, so a rule
     * meant for all of them must be repeated in each.
     */
    fun navBackRoute15(actions: RouteActions) { actions.navBack() }
    fun pushRoute15(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute16(actions: RouteActions) { actions.navBack() }
    fun pushRoute16(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute17(actions: RouteActions) { actions.navBack() }
    fun pushRoute17(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute18(actions: RouteActions) { actions.navBack() }
    fun pushRoute18(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute19(actions: RouteActions) { actions.navBack() }
    fun pushRoute19(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute20(actions: RouteActions) { actions.navBack() }
    fun pushRoute20(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute21(actions: RouteActions) { actions.navBack() }
    fun pushRoute21(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute22(actions: RouteActions) { actions.navBack() }
    fun pushRoute22(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute23(actions: RouteActions) { actions.navBack() }
    fun pushRoute23(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute24(actions: RouteActions) { actions.navBack() }
    fun pushRoute24(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute25(actions: RouteActions) { actions.navBack() }
    fun pushRoute25(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute26(actions: RouteActions) { actions.navBack() }
    fun pushRoute26(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute27(actions: RouteActions) { actions.navBack() }
    fun pushRoute27(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute28(actions: RouteActions) { actions.navBack() }
    fun pushRoute28(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute29(actions: RouteActions) { actions.navBack() }
    fun pushRoute29(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    /**
     * Numbering runs from 14 to 41 with one navBack and one push function per number, giving 28
     * pairs. Callers pick a pair by its number, so renaming or renumbering one means changing
     * every caller that names it.
     */
    fun navBackRoute30(actions: RouteActions) { actions.navBack() }
    fun pushRoute30(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute31(actions: RouteActions) { actions.navBack() }
    fun pushRoute31(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute32(actions: RouteActions) { actions.navBack() }
    fun pushRoute32(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute33(actions: RouteActions) { actions.navBack() }
    fun pushRoute33(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute34(actions: RouteActions) { actions.navBack() }
    fun pushRoute34(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute35(actions: RouteActions) { actions.navBack() }
    fun pushRoute35(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute36(actions: RouteActions) { actions.navBack() }
    fun pushRoute36(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute37(actions: RouteActions) { actions.navBack() }
    fun pushRoute37(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute38(actions: RouteActions) { actions.navBack() }
    fun pushRoute38(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute39(actions: RouteActions) { actions.navBack() }
    fun pushRoute39(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute40(actions: RouteActions) { actions.navBack() }
    fun pushRoute40(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }
    fun navBackRoute41(actions: RouteActions) { actions.navBack() }
    /**
     * pushRoute41 is the last pair. A new route number needs both functions added, with the same
     * signatures as the pairs above.
     */
    fun pushRoute41(actions: RouteActions, name: String, params: Map<Any?, Any?>) { actions.pushName(name, params) }

}
