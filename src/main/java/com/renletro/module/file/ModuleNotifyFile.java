/*
 * Watches the module directory and the extension directory through JNotify and turns each file
 * event that is not ignored into a SignFile queued for FileMonitorThread. The constructor creates
 * the two static queues, keyed MODULE_KEY and EXTEND_KEY. addWacth then registers the watches,
 * records which queue each watch id feeds, and starts the monitor thread. Each event checks the
 * file and its parents against IgnoreList, calls sleep() so the monitor waits for the burst to
 * settle, and then queues the file. createSignFile takes the module name from the first path
 * segment and derives the file URI by a different rule for each tree.
 */
package com.renletro.module.file;

import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.SignFile;
import com.renletro.module.scan.IgnoreList;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleNotifyFile {
    private Log log = LogFactory.getLog(this.getClass());
    private FileMonitorThread fileMonitorThread;
    public static Map<Integer, LinkedList<SignFile>> fileMonitorQueueMap = new HashMap<Integer, LinkedList<SignFile>>();
    public static final int MODULE_KEY = 1;
    public static final int EXTEND_KEY = 2;
    /**
     * Maps each JNotify watch id to MODULE_KEY or EXTEND_KEY. The listener uses it to pick a
     * queue, and createSignFile uses it to pick the URI rule.
     */
    private Map<Integer, Integer> watchIdMap = new HashMap<Integer, Integer>();
    private ModuleConfig moduleConfig = null;

    public ModuleNotifyFile() throws Exception {
        fileMonitorQueueMap.put(MODULE_KEY, new LinkedList<SignFile>());
        fileMonitorQueueMap.put(EXTEND_KEY, new LinkedList<SignFile>());
        this.moduleConfig = ModuleConfig.getInstance();
    }

    public void addWacth() throws Exception {
        // All four JNotify event kinds, matching the four Listener callbacks.
        int mask = JNotify.FILE_ANY;
        boolean watchSubtree = true;
        // Built before the watches are added, because listener callbacks call sleep() on it as
        // soon as events arrive.
        fileMonitorThread = new FileMonitorThread();
        watchIdMap.put(JNotify.addWatch(this.moduleConfig.getModulePath(), mask, watchSubtree, new Listener()), ModuleNotifyFile.MODULE_KEY);
        watchIdMap.put(JNotify.addWatch(this.moduleConfig.getExtendPath(), mask, watchSubtree, new Listener()), ModuleNotifyFile.EXTEND_KEY);
        new Thread(fileMonitorThread).start();

    }





    class Listener implements JNotifyListener {
        public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
            if (isIgnored(rootPath, newName)) {
                return;
            }
            fileMonitorThread.sleep();
            // The ignore check uses the new name, which is the name queued.
            fileMonitorQueueMap.get(watchIdMap.get(wd)).offer(createSignFile(rootPath, newName, wd));
        }

        public void fileModified(int wd, String rootPath, String name) {
            if (isIgnored(rootPath, name)) {
                return;
            }
            fileMonitorThread.sleep();
            fileMonitorQueueMap.get(watchIdMap.get(wd)).offer(createSignFile(rootPath, name, wd));
        }

        public void fileDeleted(int wd, String rootPath, String name) {
            if (isIgnored(rootPath, name)) {
                return;
            }
            fileMonitorThread.sleep();
            fileMonitorQueueMap.get(watchIdMap.get(wd)).offer(createSignFile(rootPath, name, wd));
        }

        public void fileCreated(int wd, String rootPath, String name) {
            if (isIgnored(rootPath, name)) {
                return;
            }
            fileMonitorThread.sleep();
            fileMonitorQueueMap.get(watchIdMap.get(wd)).offer(createSignFile(rootPath, name, wd));
        }

        private boolean isIgnored(String path, String name) {
            // Walks from the file up through every parent to the filesystem root, so a file inside
            // an ignored directory is ignored too.
            for (File f = new File(path, name); f != null; f = f.getParentFile()) {
                if (IgnoreList.isInIgnoreList(f))
                    return true;
            }
            return false;
        }

    }

    private SignFile createSignFile(String rootPath, String name, int wd) {
        SignFile signFile = null;
        try {
            signFile = new SignFile(new File(rootPath, name));
            // name is relative to the watched root, so its first segment is the module. If name
            // has no separator, indexOf returns -1 and this call throws. The error is then logged,
            // and the SignFile is returned without a module name or URI.
            String moduleName = (String) name.subSequence(0, name.indexOf(File.separator));
            String fileUri = null;
            if (this.watchIdMap.get(wd) == ModuleNotifyFile.EXTEND_KEY) {
                String extendModuleAreaName = ModuleConfig.getInstance().getExtendModule(moduleName);
                // The URI is the text after the first match of the area name past the module
                // segment, e.g. area "x" in "m/x/a.jsp" gives "/a.jsp".
                fileUri = name.substring(name.indexOf(extendModuleAreaName, moduleName.length()) + extendModuleAreaName.length());
            } else if (this.watchIdMap.get(wd) == ModuleNotifyFile.MODULE_KEY) {
                // For the main tree, the URI is everything after the module segment. For example,
                // "m/a/b.jsp" gives "a/b.jsp", with no leading separator.
                fileUri = name.substring(name.indexOf(File.separator) + 1);
            }
            signFile.setModuleName(moduleName);
            signFile.setFileURI(fileUri);
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return signFile;
    }

    public static void main(String[] arg) throws Exception {
    }

}
