/*
 * Stand-in for the Ellips CAPI logging framework, which cannot be had: where a logger writes
 * (file appender) and at what size in MB the file rolls over.
 */
package it.sellatec.ellips.capi.logging;

import java.io.File;

public class LoggerConfig {

    private File fileAppender;
    private int spaceRolling;

    public File getFileAppender() {
        return fileAppender;
    }

    public void setFileAppender(File fileAppender) {
        this.fileAppender = fileAppender;
    }

    public int getSpaceRolling() {
        return spaceRolling;
    }

    public void setSpaceRolling(int spaceRolling) {
        this.spaceRolling = spaceRolling;
    }
}
