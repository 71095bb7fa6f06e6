/*
 * Wraps a mutable list of driving licence image strings, empty by default.
 */
package cn.valrorio.common.models

data class RecordDrivingLicenceImgsDoc(
        var drivingLicenceImgs: List<String> = listOf()
)
