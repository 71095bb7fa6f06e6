/*
 * Lists the two display forms a record entry can take.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.details

internal enum class RecordDisplayType {
    Image,
    Link
}
