// Stand-in for FFmpegKit's return code: the exit status of the ffmpeg program (0 is success).
package com.arthenica.ffmpegkit;

public class ReturnCode {

    /** The program could not be run at all. */
    static final int NOT_STARTED = -1;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }
}
