/*
 * Manages uploaded files and their thumbnails. A static block resolves the upload root from the
 * framework parameter, creates that directory and fills a kind-to-thumbnail-URL map. getKind sorts
 * files by lowercased extension, and genThumbFile writes a resized image with imgscalr in a format
 * matching the source. upload copies the file under a GUID name, writes its thumbnail and records
 * it through Q_FILE_UPLOAD. get loads a record and rebuilds its File objects under the upload
 * root, and del runs the delete query.
 */
package com.renletro.service.file;

import com.renletro.foundation.file.FileUtil;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.FrameworkConfig;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.imgscalr.Scalr;

/**
 * 文件操作辅助类
 */
public class FileHelper
{
    /**
     * 上传文件路径
     */
    private static String UPLOAD_PATH = "";
    /**
     * 上传文件缩略图URL路径
     */
    private static Map<String, String> THUMB_URL = new HashMap<String, String>(0);
    /**
     * Runs once when the class loads. A path starting with "/" is mapped through the current
     * request's real path, so in that case the first use of the class needs a request available.
     */
    static
    {
        String uploadPath = new StringBuilder() // default: /modules/service/file/uploadFiles
                    .append(FrameworkConfig.getInstance().getParam("upload-package", "/modules/service/file/uploadFiles")) // 上传文件根目录
                    .toString();
        if (uploadPath.startsWith("/"))
        { // 使用绝对物理路径
            // String.valueOf turns a null real path into the text "null" rather than throwing.
            UPLOAD_PATH = new StringBuilder(String.valueOf(ApplicationManager.getRequest().getRealPath(uploadPath))).append(File.separator)
                        .toString();
        }
        else
        { // 用户指定上传文件路径
            UPLOAD_PATH = new StringBuilder(uploadPath).append(File.separator).toString();
        }
        // The result of mkdirs is ignored, so an existing directory is fine and a failed creation
        // goes unnoticed here.
        new File(UPLOAD_PATH).mkdirs(); // 尝试自动创建上传目录
        THUMB_URL.put("excel", "!service/file/~/images/excel.png");
        THUMB_URL.put("powerpoint", "!service/file/~/images/powerpoint.png");
        THUMB_URL.put("word", "!service/file/~/images/word.png");
        THUMB_URL.put("txt", "!service/file/~/images/txt.png");
        // getKind can return "picture", which has no entry here, so getThumbUrl yields null for
        // image files.
        THUMB_URL.put("other", "!service/file/~/images/defaults.png");
    }

    /**
     * 获取系统文件存储路径
     */
    public static String getUploadPath() throws Exception
    {
        return UPLOAD_PATH;
    }

    /**
     * 获取文件缩略图URL路径
     */
    public static String getThumbUrl(String fileKind) throws Exception
    {
        return THUMB_URL.get(fileKind);
    }
    
    /**
     * 获取文件缩略图路径
     */
    public static String getThumbUrl(File file) throws Exception
    {
        return getThumbUrl(getKind(file));
    }

    /**
     * 获取文件类型(名称后缀)
     */
    public static String getType(File file) throws Exception
    {
        // Returns the extension with its dot, lowercased. For example, "Report.DOCX" gives
        // ".docx", which the kind checks below compare against.
        return FileUtil.getType(file.getName()).toLowerCase();
    }

    /**
     * 获取文件种类
     */
    public static String getKind(File file) throws Exception
    {
        String fileType = getType(file);
        if (fileType.equalsIgnoreCase(".txt"))
        {
            return "txt";
        }
        else if (fileType.equalsIgnoreCase(".doc") || fileType.equalsIgnoreCase(".docx"))
        {
            return "word";
        }
        else if (fileType.equalsIgnoreCase(".ppt") || fileType.equalsIgnoreCase(".pptx"))
        {
            return "powerpoint";
        }
        else if (fileType.equalsIgnoreCase(".xls") || fileType.equalsIgnoreCase(".xlsx"))
        {
            return "excel";
        }
        else if (fileType.equalsIgnoreCase(".png") || fileType.equalsIgnoreCase(".jpg") || fileType.equalsIgnoreCase(".jpeg")
                    || fileType.equalsIgnoreCase(".gif"))
        {
            return "picture";
        }
        else
        {
            return "other";
        }
    }

    /**
     * 生成缩略图
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @param targetSize 尺寸
     */
    public static void genThumbFile(File sourceFile,File targetFile,int targetSize) throws Exception{
        // ImageIO.read returns null for files it cannot decode. The target stream is still opened,
        // so such a call leaves an empty target file.
        BufferedImage im = ImageIO.read(sourceFile);
        FileOutputStream os = new FileOutputStream(targetFile);
        try
        {
            if (im != null)
            {
                // With one size, imgscalr keeps the aspect ratio and fits the longer side to
                // targetSize.
                BufferedImage thumb = Scalr.resize(im, targetSize, new BufferedImageOp[0]);
                if (getType(sourceFile).endsWith("png"))
                {
                    ImageIO.write(thumb, "PNG", os);
                }
                else if (getType(sourceFile).endsWith("jpg") || getType(sourceFile).endsWith("jpeg"))
                {
                    ImageIO.write(thumb, "jpg", os);
                }
                else
                {
                    // Any source that is not png, jpg or jpeg is written as GIF.
                    ImageIO.write(thumb, "GIF", os);
                }
                os.flush();
            }
        }
        finally
        {
            os.close();
        }
    }
    
    /**
     * 文件上传(复制到指定目录)
     */
    public static UploadFileBean upload(String busiId, String busiType,File file,String note) throws Exception
    {
        String fileId = StringUtil.generateGUID();
        String fileName = file.getName();
        // Copies go into the source file's own directory, not UPLOAD_PATH. For example,
        // /tmp/a/r.PNG yields /tmp/a/<guid>.PNG and <guid>_thumb.PNG, with the extension's case
        // kept.
        String filePath = new StringBuilder(file.getParentFile().getAbsolutePath()).append(File.separator).toString();
        File uploadFile = new File(new StringBuilder(filePath).append(fileId).append(FileUtil.getType(fileName)).toString());
        FileUtils.copyFile(file, uploadFile); // 上传到指定目录
        
        File thumbFile = new File(new StringBuilder(filePath).append(fileId).append("_thumb").append(FileUtil.getType(fileName)).toString());
        // A thumbnail is attempted for every file. A non-image such as .doc ends up with an empty
        // thumbnail file.
        genThumbFile(file, thumbFile, 300);
        
        UploadFileBean uploadFileBean = new UploadFileBean();
        uploadFileBean.setId(fileId);
        uploadFileBean.setBusiId(busiId);
        uploadFileBean.setBusiType(busiType);
        uploadFileBean.setName(fileName);
        uploadFileBean.setFile(uploadFile);
        uploadFileBean.setThumbFile(thumbFile);
        uploadFileBean.setType(FileUtil.getType(fileName));
        uploadFileBean.setNote(note);
        
        Map<String, Object> params = new HashMap<String, Object>(0);
        params.put("file", uploadFileBean);
        // The whole bean is passed as the "file" parameter, so the insert reads its fields from
        // it.
        Query.file("!service/file/~query/Q_FILE_UPLOAD", "Q_FILE_UPLOAD").execute(params); // 执行文件上传SQL

        return uploadFileBean;
    }

    /**
     * 根据ID获取已上传文件
     */
    public static UploadFileBean get(String id) throws Exception
    {
        Map<String, Object> params = new HashMap<String, Object>(0);
        params.put("id", id);
        UploadFileBean file = (UploadFileBean) Query.file("!service/file/~query/Q_FILE_GET", "Q_FILE_GET").execute(params); // 执行文件获取SQL
        // The stored path and thumbPath are treated as relative to the upload root.
        file.setFile(new File(new StringBuilder(getUploadPath()).append(file.getPath()).toString()));
        file.setThumbFile(new File(new StringBuilder(getUploadPath()).append(file.getThumbPath()).toString()));
        return file;
    }

    /**
     * 根据ID删除指定上传文件
     */
    public static void del(String id) throws Exception
    {
        Map<String, Object> params = new HashMap<String, Object>(0);
        params.put("id", id);
        // Only the delete query runs here. Files on disk are not touched by this method.
        Query.file("!service/file/~query/Q_FILE_DEL", "Q_FILE_DEL").execute(params); // 执行文件删除SQL
    }
}
