package cn.valrorio.valrorio.router

// Small route-handling callbacks: each one either steps back through the
// navigation stack or pushes a named route with its parameters onto it.
class ConvertedRouteRegistry {

    /**
     * Every handler lives in the companion object, so none of them holds instance state and each
     * needs only the RouteActions passed in. The class is never instantiated to use them.
     */
    companion object {

        @JvmStatic
        internal fun renderChunk3Lambda614Lambda613(actions: RouteActions) {
            // The no-argument navBack is used here, not navBack(count), so whatever default step
            // count RouteActions defines applies.
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda616Lambda615(actions: RouteActions, name: String, params: Map<String, Any?>) {
            // Name and params are forwarded unchanged, with no check for an empty name or a null
            // map value. Any validation is left to pushName.
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda618Lambda617(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda620Lambda619(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda622Lambda621(actions: RouteActions) {
            actions.navBack()
        }

        // Steps back the given number of pages.
        @JvmStatic
        internal fun renderChunk3Lambda624Lambda623(actions: RouteActions, count: Int) {
            // Count is passed through as given. Zero, negative, or a count larger than the stack
            // depth is handled however navBack(count) handles it, not here.
            actions.navBack(count)
        }

        @JvmStatic
        internal fun renderChunk3Lambda626Lambda625(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda628Lambda627(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda630Lambda629(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda632Lambda631(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda634Lambda633(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda636Lambda635(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda638Lambda637(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda640Lambda639(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda642Lambda641(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda644Lambda643(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda646Lambda645(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda648Lambda647(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda650Lambda649(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda652Lambda651(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda654Lambda653(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda656Lambda655(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda658Lambda657(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda660Lambda659(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda662Lambda661(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda664Lambda663(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda666Lambda665(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda668Lambda667(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda670Lambda669(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda672Lambda671(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda674Lambda673(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda676Lambda675(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda678Lambda677(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda680Lambda679(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda682Lambda681(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda684Lambda683(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda686Lambda685(actions: RouteActions) {
            actions.navBack()
        }

        /**
         * This handler and the one before it have identical bodies. They stay separate functions
         * because each name is a distinct entry point that callers bind to individually.
         */
        @JvmStatic
        internal fun renderChunk3Lambda688Lambda687(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda690Lambda689(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda692Lambda691(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda694Lambda693(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda696Lambda695(actions: RouteActions) {
            actions.navBack()
        }

        /**
         * This and the next two handlers all just call navBack. Callers bind to each by name, so
         * merging them would break those references.
         */
        @JvmStatic
        internal fun renderChunk3Lambda698Lambda697(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda700Lambda699(actions: RouteActions) {
            actions.navBack()
        }

        /**
         * Handlers come in pairs in this pattern: a back handler followed by a push handler. Where
         * a name's parameter list has name and params, it delegates to pushName, otherwise to
         * navBack.
         */
        @JvmStatic
        internal fun renderChunk3Lambda702Lambda701(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda704Lambda703(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda706Lambda705(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda708Lambda707(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda710Lambda709(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda712Lambda711(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda714Lambda713(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda716Lambda715(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda718Lambda717(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda720Lambda719(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda722Lambda721(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda724Lambda723(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda726Lambda725(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda728Lambda727(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda730Lambda729(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda732Lambda731(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda734Lambda733(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda736Lambda735(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda738Lambda737(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda740Lambda739(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda742Lambda741(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda744Lambda743(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda746Lambda745(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }
    }
}
