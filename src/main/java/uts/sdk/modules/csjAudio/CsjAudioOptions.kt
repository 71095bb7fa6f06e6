/*
 * Typed audio options holding one required, non-null url string.
 */
package uts.sdk.modules.csjAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CsjAudioOptions(
    @JsonNotNull
    open var url: String,
) : UTSObject()
