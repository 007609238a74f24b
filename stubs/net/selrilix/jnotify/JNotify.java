/*
 * Replacement for the JNotify file-watch library (a notifier that needs a native library per
 * platform, not served under this package name). Written for this project on top of
 * java.nio.file.WatchService; no native library is needed. Only the members the project uses:
 * the FILE_* mask constants, addWatch and removeWatch.
 */
package net.selrilix.jnotify;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches folders and reports file events to a JNotifyListener.
 * <p>
 * A subtree watch registers every folder below the root, and folders created later are added as
 * they appear (files already inside such a new folder are reported as created). WatchService has
 * no rename event: a delete directly followed by a create in the same folder and in the same
 * batch of events is reported as a rename when the mask asks for renames, otherwise as a delete
 * and a create. All listeners are called on one daemon thread, "JNotify-watcher"; an exception
 * thrown by a listener is logged and does not stop the thread.
 */
public class JNotify {

	public static final int FILE_CREATED = 0x1;
	public static final int FILE_DELETED = 0x2;
	public static final int FILE_MODIFIED = 0x4;
	public static final int FILE_RENAMED = 0x8;
	public static final int FILE_ANY = FILE_CREATED | FILE_DELETED | FILE_MODIFIED | FILE_RENAMED;

	private static final Logger log = Logger.getLogger(JNotify.class.getName());

	private static final Object lock = new Object();

	private static WatchService service;

	private static Thread watcherThread;

	private static int nextId = 1;

	/** watch id -> watch */
	private static final Map<Integer, Watch> watches = new HashMap<Integer, Watch>();

	/** WatchService key (one per folder) -> the watches that use that folder */
	private static final Map<WatchKey, List<Watch>> keyWatches = new HashMap<WatchKey, List<Watch>>();

	private JNotify() {
	}

	/**
	 * Starts watching a folder.
	 * 
	 * @param path folder to watch
	 * @param mask FILE_* flags of the events to report
	 * @param watchSubtree true to watch every folder below path as well
	 * @param listener receives the events
	 * @return the watch id, passed to the listener as wd and to removeWatch
	 * @throws IOException when path is not an existing folder or cannot be watched
	 */
	public static int addWatch(String path, int mask, boolean watchSubtree, JNotifyListener listener)
			throws IOException {
		if (path == null || listener == null) {
			throw new IllegalArgumentException("path and listener are required");
		}
		File dir = new File(path);
		if (!dir.isDirectory()) {
			throw new IOException("Not an existing folder: " + path);
		}
		synchronized (lock) {
			ensureStarted();
			Watch watch = new Watch(nextId++, path, dir.toPath().toAbsolutePath().normalize(), mask, watchSubtree,
					listener);
			try {
				if (watchSubtree) {
					registerTree(watch, watch.root, null);
				} else {
					register(watch, watch.root);
				}
			} catch (IOException e) {
				unregister(watch);
				throw e;
			}
			watches.put(watch.id, watch);
			return watch.id;
		}
	}

	/**
	 * Stops a watch.
	 * 
	 * @return false when no watch has this id
	 */
	public static boolean removeWatch(int wd) {
		synchronized (lock) {
			Watch watch = watches.remove(wd);
			if (watch == null) {
				return false;
			}
			unregister(watch);
			return true;
		}
	}

	// ---------------------------------------------------------------- registration

	private static void ensureStarted() throws IOException {
		if (service != null) {
			return;
		}
		service = FileSystems.getDefault().newWatchService();
		watcherThread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "JNotify-watcher");
		watcherThread.setDaemon(true);
		watcherThread.start();
	}

	private static void register(Watch watch, Path dir) throws IOException {
		WatchKey key = dir.register(service, StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
		List<Watch> list = keyWatches.get(key);
		if (list == null) {
			list = new ArrayList<Watch>();
			keyWatches.put(key, list);
		}
		if (!list.contains(watch)) {
			list.add(watch);
		}
		watch.keys.add(key);
	}

	/**
	 * Registers dir and every folder below it. When found is not null, the files met on the way
	 * are added to it (used for folders that appear after the watch started).
	 */
	private static void registerTree(final Watch watch, Path dir, final List<Path> found) throws IOException {
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
				register(watch, d);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				if (found != null) {
					found.add(file);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// a folder removed while walking is skipped
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void unregister(Watch watch) {
		for (WatchKey key : watch.keys) {
			List<Watch> list = keyWatches.get(key);
			if (list != null) {
				list.remove(watch);
				if (list.isEmpty()) {
					keyWatches.remove(key);
					key.cancel();
				}
			}
		}
		watch.keys.clear();
	}

	// ---------------------------------------------------------------- event loop

	private static void loop() {
		for (;;) {
			WatchKey key;
			try {
				key = service.take();
			} catch (InterruptedException e) {
				return;
			} catch (ClosedWatchServiceException e) {
				return;
			}
			List<Runnable> calls = new ArrayList<Runnable>();
			synchronized (lock) {
				collect(key, calls);
			}
			for (Runnable call : calls) {
				try {
					call.run();
				} catch (Throwable t) {
					log.log(Level.WARNING, "JNotify listener failed", t);
				}
			}
		}
	}

	/**
	 * Turns the pending events of one folder key into listener calls, for every watch that uses
	 * the folder. Runs under the lock; the calls are made after it is released.
	 */
	private static void collect(WatchKey key, List<Runnable> calls) {
		List<WatchEvent<?>> events = key.pollEvents();
		Path dir = (Path) key.watchable();
		List<Watch> users = keyWatches.get(key);
		boolean valid = key.reset();
		if (users == null || users.isEmpty()) {
			return;
		}
		users = new ArrayList<Watch>(users);

		for (int i = 0; i < events.size(); i++) {
			WatchEvent<?> event = events.get(i);
			WatchEvent.Kind<?> kind = event.kind();
			if (kind == StandardWatchEventKinds.OVERFLOW) {
				log.warning("JNotify: events lost for " + dir);
				continue;
			}
			Path child = dir.resolve((Path) event.context());

			// delete directly followed by create in the same folder: a rename
			Path renamedTo = null;
			if (kind == StandardWatchEventKinds.ENTRY_DELETE && i + 1 < events.size()
					&& events.get(i + 1).kind() == StandardWatchEventKinds.ENTRY_CREATE) {
				renamedTo = dir.resolve((Path) events.get(i + 1).context());
			}

			boolean pairUsed = false;
			for (Watch watch : users) {
				String name = watch.nameOf(child);
				if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					addCall(calls, watch, FILE_CREATED, name, null);
					watchNewFolder(watch, child, calls);
				} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
					addCall(calls, watch, FILE_MODIFIED, name, null);
				} else if (renamedTo != null && (watch.mask & FILE_RENAMED) != 0) {
					addCall(calls, watch, FILE_RENAMED, name, watch.nameOf(renamedTo));
					watchNewFolder(watch, renamedTo, calls);
					pairUsed = true;
				} else {
					addCall(calls, watch, FILE_DELETED, name, null);
				}
			}
			if (pairUsed) {
				// the create half of the rename: watches not asking for renames get it as a create
				for (Watch watch : users) {
					if ((watch.mask & FILE_RENAMED) == 0) {
						addCall(calls, watch, FILE_CREATED, watch.nameOf(renamedTo), null);
						watchNewFolder(watch, renamedTo, calls);
					}
				}
				i++;
			}
		}

		if (!valid) {
			// the folder is gone (or no longer reachable)
			keyWatches.remove(key);
			for (Watch watch : users) {
				watch.keys.remove(key);
			}
		}
	}

	/**
	 * A folder that appears under a subtree watch is watched too, and the files already in it are
	 * reported as created.
	 */
	private static void watchNewFolder(Watch watch, Path child, List<Runnable> calls) {
		if (!watch.subtree || !Files.isDirectory(child)) {
			return;
		}
		List<Path> files = new ArrayList<Path>();
		try {
			registerTree(watch, child, files);
		} catch (IOException e) {
			log.log(Level.WARNING, "JNotify: cannot watch " + child, e);
		}
		for (Path f : files) {
			addCall(calls, watch, FILE_CREATED, watch.nameOf(f), null);
		}
	}

	private static void addCall(List<Runnable> calls, final Watch watch, final int type, final String name,
			final String newName) {
		if ((watch.mask & type) == 0) {
			return;
		}
		calls.add(new Runnable() {
			public void run() {
				JNotifyListener l = watch.listener;
				switch (type) {
				case FILE_CREATED:
					l.fileCreated(watch.id, watch.path, name);
					break;
				case FILE_DELETED:
					l.fileDeleted(watch.id, watch.path, name);
					break;
				case FILE_MODIFIED:
					l.fileModified(watch.id, watch.path, name);
					break;
				default:
					l.fileRenamed(watch.id, watch.path, name, newName);
				}
			}
		});
	}

	/** One addWatch call. */
	private static class Watch {
		final int id;
		final String path;
		final Path root;
		final int mask;
		final boolean subtree;
		final JNotifyListener listener;
		final Set<WatchKey> keys = new HashSet<WatchKey>();

		Watch(int id, String path, Path root, int mask, boolean subtree, JNotifyListener listener) {
			this.id = id;
			this.path = path;
			this.root = root;
			this.mask = mask;
			this.subtree = subtree;
			this.listener = listener;
		}

		/** the name relative to the watched root, with the platform's separator */
		String nameOf(Path p) {
			return root.relativize(p.toAbsolutePath().normalize()).toString();
		}
	}
}
