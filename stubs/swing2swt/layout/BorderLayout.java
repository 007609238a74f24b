/*
 * Replacement for swing2swt.layout.BorderLayout, a helper class that a GUI designer tool generates
 * for SWT (not served by any repository). Written for this project: an SWT Layout that places the
 * children like Swing's BorderLayout. A child's layout data is one of NORTH, SOUTH, WEST, EAST or
 * CENTER; a child with other or no layout data goes to the center.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class BorderLayout extends Layout {

	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String WEST = "West";
	public static final String EAST = "East";
	public static final String CENTER = "Center";

	private final int hgap;
	private final int vgap;

	public BorderLayout() {
		this(0, 0);
	}

	/**
	 * @param hgap horizontal gap between the west, center and east areas
	 * @param vgap vertical gap between the north, middle and south areas
	 */
	public BorderLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	/** The children of one composite sorted by area; the last child given an area wins. */
	private static class Areas {
		Control north, south, west, east, center;

		Areas(Composite composite) {
			for (Control c : composite.getChildren()) {
				Object data = c.getLayoutData();
				if (NORTH.equals(data)) {
					north = c;
				} else if (SOUTH.equals(data)) {
					south = c;
				} else if (WEST.equals(data)) {
					west = c;
				} else if (EAST.equals(data)) {
					east = c;
				} else {
					center = c;
				}
			}
		}
	}

	private static Point size(Control c, int wHint, int hHint, boolean flushCache) {
		if (c == null) {
			return new Point(0, 0);
		}
		return c.computeSize(wHint, hHint, flushCache);
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Areas a = new Areas(composite);
		Point n = size(a.north, wHint, SWT.DEFAULT, flushCache);
		Point s = size(a.south, wHint, SWT.DEFAULT, flushCache);
		Point w = size(a.west, SWT.DEFAULT, SWT.DEFAULT, flushCache);
		Point e = size(a.east, SWT.DEFAULT, SWT.DEFAULT, flushCache);
		Point c = size(a.center, SWT.DEFAULT, SWT.DEFAULT, flushCache);

		int cols = count(a.west, a.center, a.east);
		int middleWidth = w.x + c.x + e.x + hgap * Math.max(cols - 1, 0);
		int width = Math.max(middleWidth, Math.max(n.x, s.x));

		int middleHeight = Math.max(c.y, Math.max(w.y, e.y));
		int rows = count(a.north, a.south) + (cols > 0 ? 1 : 0);
		int height = n.y + middleHeight + s.y + vgap * Math.max(rows - 1, 0);

		if (wHint != SWT.DEFAULT) {
			width = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			height = hHint;
		}
		return new Point(width, height);
	}

	private static int count(Control... controls) {
		int n = 0;
		for (Control c : controls) {
			if (c != null) {
				n++;
			}
		}
		return n;
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Areas a = new Areas(composite);
		Rectangle area = composite.getClientArea();
		int top = area.y;
		int bottom = area.y + area.height;
		int left = area.x;
		int right = area.x + area.width;

		if (a.north != null) {
			Point p = a.north.computeSize(area.width, SWT.DEFAULT, flushCache);
			a.north.setBounds(left, top, area.width, p.y);
			top += p.y + vgap;
		}
		if (a.south != null) {
			Point p = a.south.computeSize(area.width, SWT.DEFAULT, flushCache);
			a.south.setBounds(left, bottom - p.y, area.width, p.y);
			bottom -= p.y + vgap;
		}
		int middleHeight = Math.max(bottom - top, 0);
		if (a.west != null) {
			Point p = a.west.computeSize(SWT.DEFAULT, middleHeight, flushCache);
			a.west.setBounds(left, top, p.x, middleHeight);
			left += p.x + hgap;
		}
		if (a.east != null) {
			Point p = a.east.computeSize(SWT.DEFAULT, middleHeight, flushCache);
			a.east.setBounds(right - p.x, top, p.x, middleHeight);
			right -= p.x + hgap;
		}
		if (a.center != null) {
			a.center.setBounds(left, top, Math.max(right - left, 0), middleHeight);
		}
	}
}
