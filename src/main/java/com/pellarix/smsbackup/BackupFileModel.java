/*
 * Holds the three parts ManageSmsSettings splits a backup file name into: the prefix before the
 * last underscore, the parsed date and the extension. The adapter rebuilds the name from them.
 */
package com.pellarix.smsbackup;

import java.util.Date;

/**
 * One backup file, split from its name "<fileName>_<MMM dd, yyyy HH-mm><extension>".
 */
public class BackupFileModel {

    private String fileName;
    private Date date;
    /**
     * Keeps its leading dot, for example ".xml".
     */
    private String extension;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
