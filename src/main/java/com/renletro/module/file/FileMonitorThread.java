/*
 * Runs as a background loop that drains the two file-event queues filled by ModuleNotifyFile's
 * listener and hands each file to ModuleHandle. It idles 2 seconds when both queues are empty,
 * then keeps pausing in 200 ms steps while sleep() calls keep arriving, so a burst of events is
 * handled as one batch. A main-module file is registered with its module and merged with the
 * matching extension file if there is one. An extension file is merged with the matching
 * main-module file, or passed to createRuntimeFile alone. The loop ends only when the shared queue
 * map is null.
 */
package com.renletro.module.file;

import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.Module;
import com.renletro.module.bean.SignFile;
import com.renletro.module.sign.ModuleHandle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileMonitorThread implements Runnable {
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Set by sleep() from listener callbacks and cleared by the inner loop. Each pass of that loop
     * clears it and waits 200 ms, so processing starts only after a 200 ms gap with no new event.
     */
    private Boolean isSleep = false;

    @Override
    public void run() {
        for (; ; ) {
            try {
                if (ModuleNotifyFile.fileMonitorQueueMap != null) {
                    LinkedList<SignFile> moduleFileMonitorQueue = ModuleNotifyFile.fileMonitorQueueMap.get(ModuleNotifyFile.MODULE_KEY);
                    LinkedList<SignFile> extendFileMonitorQueue = ModuleNotifyFile.fileMonitorQueueMap.get(ModuleNotifyFile.EXTEND_KEY);
                    if (moduleFileMonitorQueue.size() == 0 && extendFileMonitorQueue.size() == 0)
                        Thread.sleep(2000);
                    // keep waiting while file events are still arriving
                    while (isSleep) {
                        isSleep = false;
                        Thread.sleep(200);
                    }

                    this.moduleFileHandle(moduleFileMonitorQueue);
                    this.extendFileHandle(extendFileMonitorQueue);
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sleep() {
        this.isSleep = true;
    }

    private void extendFileHandle(LinkedList<SignFile> extendFileMonitorQueue) {
        // Collecting into a set drops repeated events for the same file, because SignFile equality
        // uses only the File. Queued entries whose path is not a regular file, such as deleted
        // files or directories, are skipped.
        Set<SignFile> pendingFiles = new HashSet<SignFile>();

        SignFile currfile = null;

        while ((currfile = extendFileMonitorQueue.poll()) != null)
            if (currfile.getFile().isFile())
                pendingFiles.add(currfile);

        if (pendingFiles.size() > 0) {
            Iterator<SignFile> fileIterator = pendingFiles.iterator();
            while (fileIterator.hasNext()) {
                SignFile extendSignFile = fileIterator.next();
                SignFile moduleSignFile = null;
                try {
                // The lookup uses the extension file's module name and URI. A merge happens only
                // when both match a main module's key form; otherwise the file goes to
                // createRuntimeFile alone. Any exception is logged per file, so the rest of the
                // batch still runs.
                if (ModuleConfig.mainModules.get(extendSignFile.getModuleName()) != null)
                    moduleSignFile = ModuleConfig.mainModules.get(extendSignFile.getModuleName()).getChildFileAtPath(extendSignFile.getFileURI());
                log.debug("处理扩展模块[" + extendSignFile.getModuleName() + "]中[" + extendSignFile.getFileURI() + "]文件");
                if (moduleSignFile == null)
                    ModuleHandle.createRuntimeFile(extendSignFile);
                else
                    ModuleHandle.mergeFile(moduleSignFile, extendSignFile);
                } catch (Exception e) {
                    log.error("处理扩展模块[" + extendSignFile.getModuleName() + "]中[" + extendSignFile.getFileURI() + "]文件失败", e);
                }
            }
        }
    }

    private void moduleFileHandle(LinkedList<SignFile> moduleFileMonitorQueue) {
        Set<SignFile> pendingFiles = new HashSet<SignFile>();
        SignFile currfile = null;
        while ((currfile = moduleFileMonitorQueue.poll()) != null)
            if (currfile.getFile().isFile())
                pendingFiles.add(currfile);

        if (pendingFiles.size() > 0) {
            Iterator<SignFile> fileIterator = pendingFiles.iterator();
            while (fileIterator.hasNext()) {
                SignFile moduleSignFile = fileIterator.next();
                try {
                log.debug("处理主模块[" + moduleSignFile.getModuleName() + "]中的[" + moduleSignFile.getFileURI() + "]文件");

                // addChildFile recomputes the URI from the module root, overwriting the one set
                // when the event was queued. The extension lookup below uses that recomputed URI.
                // An unknown module name throws here, and the error is logged below.
                ModuleConfig.mainModules.get(moduleSignFile.getModuleName()).addChildFile(moduleSignFile);
                // As at start: a file the module's extension also has is merged with it.
                Module extendModule = ModuleConfig.extendModules.get(moduleSignFile.getModuleName());
                SignFile extendSignFile = extendModule == null ? null : extendModule.getChildFileAtPath(moduleSignFile.getFileURI());
                if (extendSignFile == null)
                    ModuleHandle.createRuntimeFile(moduleSignFile);
                else
                    ModuleHandle.mergeFile(moduleSignFile, extendSignFile);
                } catch (Exception e) {
                    log.error("处理主模块[" + moduleSignFile.getModuleName() + "]中的[" + moduleSignFile.getFileURI() + "]文件失败", e);
                }
            }
        }
    }
}
