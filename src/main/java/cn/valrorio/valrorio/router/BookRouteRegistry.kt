package cn.valrorio.valrorio.router

// Each function either navigates back or pushes a named route with its parameters.
object BookRouteRegistry {

    /**
     * This forwards to actions.navBack() with no checks of its own, so whatever that call does
     * with an empty back stack is what the caller gets.
     */
    internal fun renderNavBack0(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * The name and params go to actions.pushName() unchanged. No check is made for an empty or
     * unknown name, and any failure from pushName reaches the caller.
     */
    internal fun renderPushName2(actions: RouteActions, name: String, params: Map<*, *>) {
        // Map<*, *> lets keys and values of any type through unchecked, so pushName must cope with
        // the shapes it actually receives. The map is passed by reference, so later changes by the
        // caller are visible to whatever keeps it.
        actions.pushName(name, params)
    }

    /**
     * All the navBack functions share the same body, so changing one leaves the others as they
     * were. A change meant for every back action has to be made in each of them.
     */
    internal fun renderNavBack4(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * All the pushName functions share the same body, so changing one leaves the others as they
     * were. A change meant for every push has to be made in each of them.
     */
    internal fun renderPushName6(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack8(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName10(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack12(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName14(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack16(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName18(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack20(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName22(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack24(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName26(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack28(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName30(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack32(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName34(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack36(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName38(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack40(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName42(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack44(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName46(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack48(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName50(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack52(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName54(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack56(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName58(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack60(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName62(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack64(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName66(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack68(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName70(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack72(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName74(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack76(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName78(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack80(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName82(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack84(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * The naming does not strictly alternate between the two kinds. renderNavBack84 and
     * renderNavBack86 are both back actions, so the kind of a function cannot be worked out from
     * where its number falls.
     */
    internal fun renderNavBack86(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName88(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack90(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName92(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack94(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName96(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack98(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName100(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack102(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName104(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack106(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName108(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack110(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName112(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack114(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName116(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack118(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName120(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack122(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName124(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack126(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName128(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack130(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName132(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack134(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName136(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack138(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName140(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack142(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName144(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack146(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName148(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack150(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName152(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack154(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName156(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    /**
     * renderPushName156 and renderPushName158 are both push actions, which is another break in the
     * alternation. Check a function's body, not its number, to find what it does.
     */
    internal fun renderPushName158(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack160(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName162(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack164(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName166(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack168(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName170(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack172(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName174(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack176(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName178(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack180(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName182(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack184(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName186(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack188(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName190(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack192(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName194(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack196(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName198(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack200(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName202(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack204(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName206(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack208(actions: RouteActions) {
        actions.navBack()
    }

    internal fun renderPushName210(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }

    internal fun renderNavBack212(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * Every function here returns Unit and holds no state, so calling one more than once repeats
     * the navigation each time. Nothing in this object stops duplicate pushes or repeated back
     * actions.
     */
    internal fun renderPushName214(actions: RouteActions, name: String, params: Map<*, *>) {
        actions.pushName(name, params)
    }
}
