package com.ba.filepicker.model;

import java.io.File;

/**
 * A file found by a loader, named by its absolute path.
 */
public class EssFile {

    private final File mFile;

    public EssFile(String path) {
        mFile = path == null ? null : new File(path);
    }

    /**
     * True while the file is still on disk.
     */
    public boolean isExits() {
        return mFile != null && mFile.exists();
    }
}
