package cn.valrorio.discover.pages.discover.vin_records

/** Navigation callback of the records page: a route and its parameters. */
typealias NavigateCallback = (String, Map<String, Any?>) -> Unit

/** One tab of the records page: its title. */
internal data class VinRecordsTab(val title: String)
