package com.renletro.foundation.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * 等待对话框，在后台线程执行任务期间显示模态的等待界面。
 * 
 */
public class WaitingDialog extends JDialog implements Runnable {
	/**
	 * 任务执行器
	 */
	public interface TaskRunner<T> {
		/**
		 * 执行任务，任务执行时UI将停滞
		 */
		T run();
	}

	/**
	 * 对话框信息对象
	 */
	public static class WaitingDialogInfo {
		public WaitingDialogInfo() {
			setCanStop(false);
			setWidth(300);
			setHeight(200);
			setProgressVisible(true);
			// A maximum of -1 leaves the bar indeterminate by default. The field default of 100
			// applies only if this line is removed.
			setProgressValue(-1);
			setCenterComponent(new JLabel(UIUtil.loadImageIcon("com/renletro/foundation/desktop/ui/working.gif")));
		}

		public WaitingDialogInfo(JComponent centerComponent) {
			this();
			// The no-arg constructor still loads the default animated label first, and this line
			// then replaces it.
			this.centerComponent = centerComponent;
		}

		private int width, height;
		private JComponent centerComponent = null;
		private boolean progressVisible = true;
		private int progressValue = 100;
		private boolean canStop = false;
		private String message = "正在处理，请稍候......";

		/**
		 * @return 对话框宽度
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * @param width
		 *            对话框宽度
		 */
		public void setWidth(int width) {
			this.width = width;
		}

		/**
		 * @return 对话框高度
		 */
		public int getHeight() {
			return height;
		}

		/**
		 * @param height
		 *            对话框高度
		 */
		public void setHeight(int height) {
			this.height = height;
		}

		/**
		 * @return 对话框中除状态栏外的主组件
		 */
		public JComponent getCenterComponent() {
			return centerComponent;
		}

		/**
		 * @param centerComponent
		 *            对话框中除状态栏外的主组件
		 */
		public void setCenterComponent(JComponent centerComponent) {
			this.centerComponent = centerComponent;
		}

		/**
		 * @return 对话框的进度条是否可见。
		 */
		public boolean isProgressVisible() {
			return progressVisible;
		}

		/**
		 * @param progressVisible
		 *            对话框的进度条是否可见。
		 */
		public void setProgressVisible(boolean progressVisible) {
			this.progressVisible = progressVisible;
		}

		/**
		 * @return 是否可中断执行。
		 */
		public boolean isCanStop() {
			return canStop;
		}

		/**
		 * @param canStop
		 *            是否可中断执行。
		 */
		public void setCanStop(boolean canStop) {
			this.canStop = canStop;
		}

		/**
		 * @return 对话框状态栏文字
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * @param message
		 *            对话框状态栏文字
		 */
		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * @return the progressValue
		 */
		public int getProgressValue() {
			return progressValue;
		}

		/**
		 * @param progressValue
		 *            the progressValue to set
		 */
		public void setProgressValue(int progressValue) {
			this.progressValue = progressValue;
		}
	};

	// 默认对话框信息
	private final static WaitingDialogInfo DEFAULT_INFO = new WaitingDialogInfo();

	/**
	 * 等待并执行任务
	 * 
	 * @param runner
	 *            任务执行器
	 * @param info
	 *            对话框信息对象
	 * @return 任务返回值
	 */
	@SuppressWarnings("unchecked")
	public static <T> T waitFor(TaskRunner<T> runner, WaitingDialogInfo info) {
		// Every call reconfigures the one shared dialog instance; a null info falls back to the
		// shared defaults.
		dlg.updateDialog(info == null ? DEFAULT_INFO : info);
		return (T) dlg.waitForImpl(runner);
	}

	/**
	 * 等待并执行任务
	 * 
	 * @param runner
	 *            任务执行器
	 * @return 任务返回值
	 */
	public static <T> T waitFor(TaskRunner<T> runner) {
		return waitFor(runner, null);
	}

	/**
	 * 更新消息文本
	 * 
	 * @param message
	 */
	public static void updateMessage(String message) {
		// Acts on the single dialog, so a running task can call it from its own thread.
		dlg.msgLabel.setText(message);
	}

	/**
	 * 更新进度
	 * 
	 * @param value
	 */
	public static void updateProgress(int value) {
		dlg.progressBar.setValue(value);
	}

	@SuppressWarnings("rawtypes")
	private TaskRunner runner;

	private final Object lock = new Object();

	private boolean finished = false;

	/**
	 * 返回值
	 */
	private Object rtValue = null;

	private Exception failure = null;

	private JLabel msgLabel;

	private JProgressBar progressBar;

	private WaitingDialogInfo dlgInfo;

	private JComponent centerComponent;

	private WaitingDialog() {
		super();

		msgLabel = new JLabel("");
		progressBar = new JProgressBar();
		dlgInfo = DEFAULT_INFO;
		centerComponent = null;

		setModal(true);
		setUndecorated(true);
		setTitle("请稍候");
		// Together with the undecorated frame, this means only the task thread's setVisible(false)
		// can close the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		final Container container;
		final JPanel p = new JPanel();
		p.setBorder(BorderFactory.createRaisedBevelBorder());
		setContentPane(p);
		container = getContentPane();

		container.setLayout(new BorderLayout());
		container.setBackground(Color.white);

		progressBar.setBorderPainted(false);

		// Two rows: the progress bar sits above the message text.
		JPanel p2 = new JPanel(new GridLayout(2, 1));
		p2.add(progressBar);
		p2.add(msgLabel);
		container.add(p2, BorderLayout.SOUTH);
	}

	private void updateDialog(WaitingDialogInfo info) {
		setSize(info.getWidth(), info.getHeight());

		progressBar.setValue(0);
		// With -1, setMaximum pulls the minimum down to -1, and setMinimum(0) then lifts the
		// maximum to 0, so the check below sees 0 <= 0.
		progressBar.setMaximum(info.getProgressValue());
		progressBar.setMinimum(0);
		progressBar.setVisible(info.isProgressVisible());
		// Any maximum of zero or less turns the bar into an indeterminate animation, and
		// updateProgress values are then not shown as a fill level.
		progressBar.setIndeterminate(progressBar.getMaximum() <= 0);

		msgLabel.setText(info.getMessage());

		final Container container = getContentPane();
		// The previous call's component must be removed, or each call would stack another
		// component into the center area.
		if (centerComponent != null) {
			container.remove(centerComponent);
			centerComponent = null;
		}

		centerComponent = info.getCenterComponent();
		if (centerComponent != null) {
			container.add(centerComponent, BorderLayout.CENTER);
		}

		UIUtil.setWindowLocation(this, 4);
	}

	@SuppressWarnings("unchecked")
	private <T> T waitForImpl(TaskRunner<T> runner) {
		this.runner = runner;
		this.failure = null;
		// The task thread starts before the dialog is shown.
		startTask();
		// The dialog is modal, so this call blocks until run() hides it. rtValue is read only
		// after that.
		setVisible(true); // show dialog....
		// A task that threw has its exception thrown on here, in the caller's thread.
		if (failure != null) {
			throw failure instanceof RuntimeException ? (RuntimeException) failure : new RuntimeException(failure);
		}
		return (T) rtValue;
	}

	/**
	 * 新建任务线程并开始执行
	 */
	private void startTask() {
		finished = false;
		Thread thr = new Thread(this);
		// Daemon, so a task that hangs does not keep the JVM alive on exit.
		thr.setDaemon(true);
		thr.start();
	}

	/**
	 * 执行指定工作
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		synchronized (lock) {
			try {
				if (runner == null) {
					rtValue = null;
				} else {
					rtValue = runner.run();
				}
			} catch (Exception e) {
				// 记下异常,由waitForImpl抛出
				rtValue = null;
				failure = e;
			} finally {
				// Cleared before the hiding is queued, so the next waitFor's runner is not cleared
				// by this thread.
				runner = null;
				finished = true; // 指示是否完成
				lock.notifyAll(); // 唤醒
				// This sits in finally so the modal dialog is released even when the task throws.
				// The hiding is queued on the event thread, so it comes after the dialog is shown
				// even when the task ends first.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
					}
				});
			}
		}
	}

	/**
	 * 全局唯一的对话框对象
	 */
	private static WaitingDialog dlg = new WaitingDialog();

	/**
	 * 模拟测试
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		WaitingDialogInfo info = new WaitingDialogInfo();
		// A maximum of 100 matches the 100 loop steps, so i = 37 shows a bar at 37%.
		info.setProgressValue(100);
		String str = waitFor(new TaskRunner<String>() {
			public String run() {
				try {
					for (int i = 1; i <= 100; i++) {
						updateMessage("已完成 " + (i * 100 / 100) + "%");
						updateProgress(i);
						Thread.sleep(100);
					}
					return "Done.";
				} catch (Exception e) {

				}
				return "Done.";
			}
		}, info);
		System.out.println(str);

		System.exit(0);
	}

}
