/*
 * Carries the record for one uploaded file: the ids that tie it to a business object, its original
 * name and suffix, a note, relative paths, and File objects for the file and its thumbnail. When
 * no path was set, the path getters fall back to the File's name. A bean built right after a file
 * is saved under the upload root therefore gives usable relative paths without any setter calls.
 * An explicitly set path always wins over the File.
 */
package com.renletro.service.file;

import java.io.File;

/**
 * 上传文件信息（FileHelper 使用）。
 * 上传时由 FileHelper.upload 填写后作为参数 file 传给 Q_FILE_UPLOAD 保存；
 * 获取时由 Q_FILE_GET 按 id 查出（列名与属性名相同：id, busiId, busiType, name, type, note, path, thumbPath），
 * 再由 FileHelper 以 上传根目录 + path / thumbPath 得到文件及缩略图。
 */
public class UploadFileBean
{
    /** 文件ID（GUID） */
    private String id;

    /** 所属业务ID */
    private String busiId;

    /** 所属业务类型 */
    private String busiType;

    /** 原文件名称 */
    private String name;

    /** 文件类型（名称后缀，如 .png） */
    private String type;

    /** 备注 */
    private String note;

    /** 文件相对于上传根目录的路径 */
    private String path;

    /** 缩略图相对于上传根目录的路径 */
    private String thumbPath;

    /** 文件 */
    private File file;

    /** 缩略图文件 */
    private File thumbFile;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getBusiId()
    {
        return busiId;
    }

    public void setBusiId(String busiId)
    {
        this.busiId = busiId;
    }

    public String getBusiType()
    {
        return busiType;
    }

    public void setBusiType(String busiType)
    {
        this.busiType = busiType;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    /**
     * 文件相对于上传根目录的路径；未设置时取文件的名称（上传后的文件以 ID + 后缀 命名，存放在上传根目录下）
     */
    public String getPath()
    {
        // Example: with path null and file set to <upload root>/abc.png, the result is "abc.png";
        // with both null, the result is null. Only the bare file name is returned, so the fallback
        // gives a correct relative path only for files stored directly under the upload root.
        if (path == null && file != null)
        {
            return file.getName();
        }
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * 缩略图相对于上传根目录的路径；未设置时取缩略图文件的名称
     */
    public String getThumbPath()
    {
        // Same fallback as getPath, using thumbFile; a thumbnail kept in a subfolder would lose
        // that folder in the result.
        if (thumbPath == null && thumbFile != null)
        {
            return thumbFile.getName();
        }
        return thumbPath;
    }

    public void setThumbPath(String thumbPath)
    {
        this.thumbPath = thumbPath;
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public File getThumbFile()
    {
        return thumbFile;
    }

    public void setThumbFile(File thumbFile)
    {
        this.thumbFile = thumbFile;
    }
}
