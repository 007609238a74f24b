/*
 * Shows a ten-row, two-column Swing table in a frame. Column "b" holds CellObj marker objects that
 * are drawn and edited as buttons. Every other value is drawn as a label, and alternate rows are
 * highlighted.
 */
package com.renletro.foundation.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TableTest {
	/**
	 * Empty marker type that tells the renderer to draw a button instead of a label.
	 */
	public static class CellObj {
	}

	static class TestTableCellRenderer extends JButton implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable jTable, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Builds a fresh label on each call; rows 0, 2, 4 and so on get a yellow background
			// with blue text.
			if (value == null || !(value instanceof CellObj)) {
				JLabel label = new JLabel("" + value);
				if (row % 2 == 0) {
					// A JLabel is transparent by default, so its background colour would not paint
					// without this.
					label.setOpaque(true);
					label.setBackground(Color.YELLOW);
					label.setForeground(Color.blue);
				}
				return label;
			}
			System.out.println("hello");
			// The same button instance is returned for every CellObj cell and only used to paint
			// it.
			setText("test");
			return this;
		}
	}

	static class TestTableCellEditor extends JButton implements TableCellEditor {

		@Override
		public Component getTableCellEditorComponent(JTable jTable, Object value, boolean isSelected, int row, int column) {
			setText("hello");
			// setAction also sets the button text from the action name, so the button shows "test"
			// rather than "hello"; clicking it opens a message dialog.
			setAction(new AbstractAction("test") {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					JOptionPane.showMessageDialog(null, "hahahaha");
				}
			});
			return this;
		}

		@Override
		public Object getCellEditorValue() {
			return null;
		}

		@Override
		public boolean isCellEditable(EventObject e) {
			return true;
		}

		@Override
		public boolean shouldSelectCell(EventObject eventObject) {
			return true;
		}

		@Override
		public boolean stopCellEditing() {
			return true;
		}

		@Override
		public void cancelCellEditing() {
		}

		@Override
		public void addCellEditorListener(CellEditorListener cellEditorListener) {
		}

		@Override
		public void removeCellEditorListener(CellEditorListener cellEditorListener) {
		}


	}

	public static void main(String[] args) throws Exception {
		JTable table = new JTable();

		// DefaultTableModel reports Object for every column, so this renderer and editor apply to
		// both columns.
		table.setDefaultRenderer(Object.class, new TestTableCellRenderer());
		table.setDefaultEditor(Object.class, new TestTableCellEditor());

		Object[][] rows = new Object[10][2];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new Object[2];
			rows[i][0] = "" + i;
			rows[i][1] = new CellObj();
		}
		TableModel model = new DefaultTableModel(rows, new String[] { "a", "b" }) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Only column "b", the CellObj column, can be edited.
				if(column == 1){
					return true;
				}
				return false;
			}
		};
		table.setModel(model);
		// Rows are 30 pixels tall so the buttons have room.
		table.setRowHeight(30);
		table.setRowMargin(5);
		table.setRowSelectionAllowed(true);
		table.setShowGrid(true);
		
		
		JFrame frm = new JFrame();
		frm.setSize(500, 500);
		UIUtil.setWindowLocation(frm, UIUtil.LOCATION_CENTER);
		
		frm.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frm.setVisible(true);
	}
	
}
