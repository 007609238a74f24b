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
 *
 * 等待对话框;在后台线程中执行任务,执行期间显示模式等待窗口,任务结束后关闭窗口并返回结果;
 * 
 * 使用方法如下:
 * 
 * String str = WaitingDialog.waitFor(new TaskRunner&lt;String&gt;(){
 * 		public String run(){
 * 			//程序主体
 * 			return "完成调用";
 * 		}
 * });
 * 
 *
 */
public class WaitingDialog extends JDialog implements Runnable {
	/**
	 * 包含业务逻辑的任务接口,实现run方法,返回任意对象;
	 */
	static public interface TaskRunner<T> {
		/**
		 * 要运行的方法,由 WaitingDialog 在后台线程中调用;执行期间显示等待框
		 * 
		 * @return 任务的执行结果
		 */
		public T run();
	}

	/**
	 * 等待框的信息
	 */
	static public class WaitingDialogInfo {
		private int width;
		private int height;
		private JComponent centerComponent = null;
		private boolean progressVisible = true;
		private int progressValue = 100;
		private boolean canStop = false;
		private String message = "正在处理，请稍候......";

		public WaitingDialogInfo() {
			this.setCanStop(false);
			this.setWidth(300);
			this.setHeight(200);
			this.setProgressVisible(true);
			// -1 keeps the bar maximum at or below zero, so updateDialog shows an indeterminate
			// bar.
			this.setProgressValue(-1);
			this.setCenterComponent(new JLabel(UIUtil.loadImageIcon("com/renletro/foundation/desktop/ui/working.gif")));
		}

		public WaitingDialogInfo(JComponent centerComponent) {
			this();
			// The given component replaces the default animated label that this() has just loaded.
			this.centerComponent = centerComponent;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public JComponent getCenterComponent() {
			return centerComponent;
		}

		public void setCenterComponent(JComponent centerComponent) {
			this.centerComponent = centerComponent;
		}

		public boolean isProgressVisible() {
			return progressVisible;
		}

		public void setProgressVisible(boolean progressVisible) {
			this.progressVisible = progressVisible;
		}

		public boolean isCanStop() {
			return canStop;
		}

		public void setCanStop(boolean canStop) {
			this.canStop = canStop;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getProgressValue() {
			return progressValue;
		}

		public void setProgressValue(int progressValue) {
			this.progressValue = progressValue;
		}
	}

	/**
	 * This is shared by every call that passes no info.
	 */
	private static final WaitingDialogInfo DEFAULT_INFO = new WaitingDialogInfo();

	private TaskRunner runner;

	private final Object lock = new Object();

	private boolean finished = false;

	private Object rtValue = null;

	private Exception failure = null;

	private JLabel msgLabel = new JLabel("");

	private JProgressBar progressBar = new JProgressBar();

	private WaitingDialogInfo dlgInfo = DEFAULT_INFO;

	private JComponent centerComponent = null;

	private Container container = null;

	/**
	 * One dialog is reused for every waitFor call. Per-call state is reset by updateDialog and
	 * startTask.
	 */
	private static WaitingDialog dlg = new WaitingDialog();

	private WaitingDialog() {
		super();
		this.setModal(true);// 设置为模式窗口
		this.setUndecorated(true);// 无边框,即不能用标题栏关闭
		this.setTitle("请稍候");
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// 加边线

		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createRaisedBevelBorder());
		this.setContentPane(p);
		container = this.getContentPane();
		container.setLayout(new BorderLayout());
		container.setBackground(Color.white);

		progressBar.setBorderPainted(false);// 进度条不加边线
		p = new JPanel(new GridLayout(2, 1));
		p.add(progressBar);
		p.add(msgLabel);
		container.add(p, BorderLayout.SOUTH);
	}

	/**
	 * 
	 * 显示对话框,并运行任务;任务返回后,关闭对话框
	 * 
	 * <pre>
	 * &#064;param runner 要执行的任务
	 * &#064;param info 等待窗口的信息,为空时使用默认信息
	 * &#064;return 任务的执行结果
	 * </pre>
	 */
	static public <T> T waitFor(TaskRunner<T> runner, WaitingDialogInfo info) {
		// A null info falls back to DEFAULT_INFO.
		dlg.updateDialog(info == null ? DEFAULT_INFO : info);
		return dlg.waitForImpl(runner);
	}

	static public <T> T waitFor(TaskRunner<T> runner) {
		return waitFor(runner, null);
	}

	/**
	 * 更新信息
	 * 
	 * <pre>
	 * &#064;param message
	 * </pre>
	 */
	public static void updateMessage(String message) {
		// These are static so task code can reach the single dialog without a reference. They are
		// called from the task thread.
		dlg.msgLabel.setText(message);
	}

	/**
	 * 更新进度
	 * 
	 * <pre>
	 * &#064;param value 最大值设置在 WaitingDialogInfo中,最好根据那里设定的最大值来更新进度
	 * </pre>
	 */
	public static void updateProgress(int value) {
		dlg.progressBar.setValue(value);
	}

	private void updateDialog(WaitingDialogInfo info) {

		this.setSize(info.getWidth(), info.getHeight());
		this.progressBar.setValue(0);
		this.progressBar.setMaximum(info.getProgressValue());
		this.progressBar.setMinimum(0);
		this.progressBar.setVisible(info.isProgressVisible());
		// A maximum of zero or less has no scale, so the bar becomes indeterminate instead.
		this.progressBar.setIndeterminate(this.progressBar.getMaximum() <= 0);
		this.msgLabel.setText(info.getMessage());

		// The previous call's component is removed first, so only one stays in the content pane.
		if (centerComponent != null) {
			this.container.remove(centerComponent);
			centerComponent = null;
		}
		centerComponent = info.getCenterComponent();
		if (centerComponent != null) {
			this.container.add(centerComponent, BorderLayout.CENTER);
		}
		UIUtil.setWindowLocation(this, UIUtil.LOCATION_CENTER);// 设置窗口位置
	}

	/**
	 * 
	 * 开始执行任务,同时显示等待对话框,并等待返回其执行结果;
	 * 
	 * <pre>
	 * &#064;param runner 要执行的任务
	 * &#064;return 任务的返回值
	 * </pre>
	 */
	private <T> T waitForImpl(TaskRunner<T> runner) {
		this.runner = runner;
		this.failure = null;

		// The task thread starts before setVisible(true), because the modal call blocks this
		// thread until the task hides the dialog. Only after that is rtValue read.
		this.startTask();
		this.setVisible(true);
		// A task that threw has its exception thrown on here, in the caller's thread.
		if (failure != null) {
			throw failure instanceof RuntimeException ? (RuntimeException) failure : new RuntimeException(failure);
		}
		// This is null when the runner is null.
		return (T) rtValue;
	}

	/**
	 * 在守护线程中开始执行任务
	 */
	private void startTask() {
		finished = false;
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 任务线程在此方法中执行任务并接收结果
	 */
	public void run() {
		synchronized (lock) {
			try {
				if (runner == null) {
					rtValue = null;// 未指定任务
				} else {
					rtValue = runner.run();// 正常获取返回值
				}
			} catch (Exception ex) {
				// 出错时记下异常,由waitFor抛出
				rtValue = null;
				failure = ex;
			} finally {
				// These run in finally, so the dialog is hidden and the modal call returns even
				// when the task throws. The hiding is queued on the event thread, so it comes
				// after the dialog is shown even when the task ends first, and after the runner
				// is cleared, so the next waitFor's runner is not cleared by this thread.
				runner = null;
				finished = true;
				lock.notifyAll();// 通知等待线程任务已完成
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);// 关闭对话框
					}
				});
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int count = 100;
		WaitingDialogInfo info = new WaitingDialogInfo();
		// With a maximum of 100, updateProgress(1..100) fills the bar step by step.
		info.setProgressValue(100);

		String str = WaitingDialog.waitFor(new WaitingDialog.TaskRunner<String>() {
			public String run() {
				try {
					for (int i = 1; i <= 100; i++) {
						updateMessage("已完成 " + i * 100 / 100 + "%");
						updateProgress(i);
						Thread.sleep(100);
					}
					return "Done.";
				} catch (Exception ex) {
				}
				return "Done.";
			}
		}, info);
		System.out.println(str);
		System.exit(0);
	}
}
