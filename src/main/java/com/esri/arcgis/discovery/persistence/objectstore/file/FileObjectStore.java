/*
 * Keeps only a base folder path, protected so that subclasses can read or change it.
 */
package com.esri.arcgis.discovery.persistence.objectstore.file;

/** An object store kept in a folder of the file system. */
public class FileObjectStore {

    protected String basedir;

    public FileObjectStore(String basedir) {
        this.basedir = basedir;
    }
}
