/*
 * Callback that receives a File once it is ready.
 */
package com.obvotra.components.images;

import java.io.File;

public interface FileCallback {

    /**
     * Callback onDownload file
     */
    void onFileReady(File file);
}
