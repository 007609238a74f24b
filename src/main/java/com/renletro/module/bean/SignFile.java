/*
 * Wraps one file on disk together with its module name, its path inside the module (fileURI) and a
 * map of content strings keyed by module name. equals and hashCode use only the wrapped File. A
 * HashSet of SignFile objects therefore keeps one entry per path, whatever their module or URI.
 */
package com.renletro.module.bean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SignFile {
    private String name;
    private File file;
    /**
     * Holds one string per module name. Adding again for the same name replaces the earlier
     * string, and getContents returns null for a name never added.
     */
    private Map<String, String> singContents;
    private String fileURI;
    private String moduleName;

    public SignFile(File file) {
        this.file = file;
        this.name = file.getName();
        this.singContents = new HashMap<String, String>();
    }

    public String getContents(String moduleName) {
        return this.singContents.get(moduleName);
    }

    public void addSignContent(String moduleName, String signContent) {
        this.singContents.put(moduleName, signContent);
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public String getFileURI() {
        return fileURI;
    }

    public void setFileURI(String fileURI) {
        this.fileURI = fileURI;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignFile signFile = (SignFile) o;
        if (file != null ? !file.equals(signFile.file) : signFile.file != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return file != null ? file.hashCode() : 0;
    }
}
