/*
 * JSON-object form of the audio options; url must be assigned before it is read.
 */
package uts.sdk.modules.csjAudio

import io.dcloud.uts.UTSJSONObject

open class CsjAudioOptionsJSONObject : UTSJSONObject() {
    open lateinit var url: String
}
