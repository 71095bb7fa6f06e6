package cn.valrorio.valrorio.router

// Handlers that either go back one route or push a named route with its
// parameters.
class ConvertedRouteRegistry {
    /**
     * The handlers keep no state of their own. Every effect goes through the RouteActions passed
     * in, so they can be called without creating an instance.
     */
    companion object {
        /**
         * The handlers come in pairs. Each NavBack handler's number is followed by a PushName
         * handler two higher, and the next NavBack is two higher again (1095, 1097, 1099, and so
         * on up to 1205). Keep this pattern when adding entries so that names stay unique.
         */
        fun renderChunk7NavBack1095(actions: RouteActions) {
            // Nothing here checks whether there is a route to go back to. What happens with
            // nothing left to pop is decided by RouteActions.navBack.
            actions.navBack()
        }
        /**
         * The name and params are supplied by the caller. This handler adds no route name or
         * defaults of its own.
         */
        fun renderChunk7PushName1097(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // The name and params are forwarded unchanged. An empty name, an empty map, or null
            // values in the map are not rejected here; handling them is left to
            // RouteActions.pushName.
            actions.pushName(name, params)
        }
        /**
         * This handler has the same body as renderChunk7NavBack1095. Changing one does not change
         * the others, so a change to back behaviour has to be made in each NavBack handler.
         */
        fun renderChunk7NavBack1099(actions: RouteActions) {
            actions.navBack()
        }
        /**
         * This handler has the same body as renderChunk7PushName1097. Each PushName handler
         * forwards on its own, so a change to push behaviour must be copied to every one of them.
         */
        fun renderChunk7PushName1101(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // params is typed Map<String, Any?>, so any value type, including null, reaches
            // pushName without conversion.
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1103(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1105(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1107(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1109(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // The call order is just a single call, so no step before or after pushName depends on
            // it here.
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1111(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1113(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1115(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1117(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1119(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1121(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1123(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1125(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1127(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1129(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        /**
         * Only navBack is called, and no parameters are passed. Any result data for the previous
         * route would have to travel some other way than through this handler.
         */
        fun renderChunk7NavBack1131(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1133(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1135(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1137(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1139(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1141(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1143(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1145(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1147(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1149(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        /**
         * The return type is Unit, so a caller cannot tell from this handler whether navBack
         * actually moved.
         */
        fun renderChunk7NavBack1151(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1153(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1155(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1157(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1159(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1161(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1163(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1165(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1167(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1169(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1171(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1173(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // No exceptions are caught here. Anything thrown by pushName reaches the caller of
            // this handler.
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1175(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1177(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1179(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1181(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1183(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1185(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1187(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1189(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1191(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1193(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1195(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1197(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1199(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1201(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1203(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1205(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // This is the last PushName handler in the sequence. A new pair would continue at 1207
            // and 1209 to keep the numbering pattern above.
            actions.pushName(name, params)
        }
    }
}
