package com.renletro.foundation.desktop.ui;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Swing 界面工具类
 */
public class UIUtil {

	/** 窗口位置：左上 */
	public static final int LOCATION_TOP_LEFT = 0;

	/** 窗口位置：右上 */
	public static final int LOCATION_TOP_RIGHT = 1;

	/** 窗口位置：左下 */
	public static final int LOCATION_BOTTOM_LEFT = 2;

	/** 窗口位置：右下 */
	public static final int LOCATION_BOTTOM_RIGHT = 3;

	/** 窗口位置：居中 */
	public static final int LOCATION_CENTER = 4;

	/**
	 * 从类路径装载图标
	 * 
	 * @param path 类路径中的资源名，例如 "com/renletro/foundation/desktop/ui/working.gif"
	 * @return 图标，找不到资源时返回 null
	 */
	public static ImageIcon loadImageIcon(String path) {
		if (path == null)
			return null;
		String name = path.startsWith("/") ? path.substring(1) : path;
		URL url = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
			url = cl.getResource(name);
		if (url == null)
			url = UIUtil.class.getClassLoader().getResource(name);
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * 按窗口当前大小把窗口放到屏幕（可用区域，不含任务栏）的指定位置
	 * 
	 * @param window 窗口
	 * @param location 位置：{@link #LOCATION_TOP_LEFT}、{@link #LOCATION_TOP_RIGHT}、
	 *            {@link #LOCATION_BOTTOM_LEFT}、{@link #LOCATION_BOTTOM_RIGHT}、{@link #LOCATION_CENTER}，
	 *            其他值按居中处理
	 */
	public static void setWindowLocation(Window window, int location) {
		if (window == null)
			return;
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = window.getSize();
		int left = screen.x;
		int right = screen.x + screen.width - size.width;
		int top = screen.y;
		int bottom = screen.y + screen.height - size.height;
		int x, y;
		switch (location) {
			case LOCATION_TOP_LEFT:
				x = left;
				y = top;
				break;
			case LOCATION_TOP_RIGHT:
				x = right;
				y = top;
				break;
			case LOCATION_BOTTOM_LEFT:
				x = left;
				y = bottom;
				break;
			case LOCATION_BOTTOM_RIGHT:
				x = right;
				y = bottom;
				break;
			default:
				x = screen.x + (screen.width - size.width) / 2;
				y = screen.y + (screen.height - size.height) / 2;
		}
		window.setLocation(Math.max(x, screen.x), Math.max(y, screen.y));
	}
}
