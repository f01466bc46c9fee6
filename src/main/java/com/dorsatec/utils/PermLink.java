/*
 * Holds the pieces of a file's permanent link. The url is fixed at construction as base followed
 * directly by path, with no separator added, e.g. base "/files" and path "/a.pdf" give
 * "/files/a.pdf".
 */
package com.dorsatec.utils;

public class PermLink {
    private String filename;
    private String path;
    private String base;
    private String url;

    public PermLink(String filename, String base, String path){
        this.filename  = filename;
        this.base = base;
        this.path = path;
        this.url = base + path;
    }

    public String getPath() {
        return path;
    }

    public String getBase() {
        return base;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrl() {
        return url;
    }

}
