// Stand-in for FFmpegKit's session: one finished ffmpeg run, its return code and its output.
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    private final ReturnCode returnCode;
    private final String logs;

    FFmpegSession(ReturnCode returnCode, String logs) {
        this.returnCode = returnCode;
        this.logs = logs;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getAllLogsAsString() {
        return logs;
    }
}
