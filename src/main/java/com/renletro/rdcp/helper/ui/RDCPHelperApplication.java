/*
 * Opens an SWT window whose centre lists the database tables returned by DBHelper.getTables, with
 * each table's comment beside it. Selecting a row asks DBHelper to generate and format select,
 * insert, update and delete SQL for that table and shows each statement in its own multi-line text
 * box. Double-clicking a group copies its box's text to the system clipboard. open() must run
 * createContents first, because the event loop waits on mainShell, and initTableList needs
 * tb_tableList to exist, which is why it runs last.
 */
package com.renletro.rdcp.helper.ui;

import com.renletro.rdcp.helper.RDCPHelper;
import com.renletro.rdcp.helper.db.DBHelper;
import com.renletro.rdcp.helper.db.TableBean;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import swing2swt.layout.BorderLayout;

public class RDCPHelperApplication {

	protected Shell mainShell;
	private Table tb_tableList;
	private Text txt_query;
	private Text txt_delete;
	private Text txt_update;
	private Text txt_insert;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			RDCPHelperApplication window = new RDCPHelperApplication();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		try {
			// A failure here, for example while loading tables, is only printed, so the window
			// still opens with whatever widgets were already built.
			createContents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mainShell.open();
		mainShell.layout();
		// Standard SWT loop: dispatch pending events and sleep when none are queued, until the
		// shell is closed.
		while (!mainShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 * 创建主界面
	 */
	protected void createContents() throws Exception {
		mainShell = new Shell();
		mainShell.setSize(1024, 700);
		mainShell.setMaximized(true);
		mainShell.setText("RDCP助手");
		mainShell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		Composite mainComposite = new Composite(mainShell, SWT.NONE);
		// The swing2swt BorderLayout places children by the WEST, CENTER and EAST constants passed
		// to setLayoutData.
		mainComposite.setLayout(new BorderLayout(0, 0));

		Tree tree = new Tree(mainComposite, SWT.BORDER);
		tree.setLayoutData(BorderLayout.WEST);
		
		TreeItem trtmRdcp = new TreeItem(tree, SWT.NONE);
		trtmRdcp.setText("RDCP助手");
		
		// These tree items are labels only; no listener is attached to the tree in this code.
		TreeItem dbHelperTreeItem = new TreeItem(trtmRdcp, SWT.NONE);
		dbHelperTreeItem.setText("数据库助手");
		
		TreeItem dbHelperTableStrureTreeItem = new TreeItem(dbHelperTreeItem, SWT.NONE);
		dbHelperTableStrureTreeItem.setText("语句助手");
		
		dbHelperTreeItem.setExpanded(true);
		trtmRdcp.setExpanded(true);
		
		Composite centerComposite = new Composite(mainComposite, SWT.NONE);	
		centerComposite.setLayoutData(BorderLayout.CENTER);
		centerComposite.setLayout(new BorderLayout(0, 0));

		Composite appComposite = new Composite(centerComposite, SWT.NONE);	
		appComposite.setLayoutData(BorderLayout.CENTER);
		appComposite.setLayout(new BorderLayout(0, 0));
		
		tb_tableList = new Table(appComposite, SWT.FULL_SELECTION);
		tb_tableList.setLayoutData(BorderLayout.WEST);
		tb_tableList.setHeaderVisible(true);
		tb_tableList.setLinesVisible(true);
		//为表格增加监听器
		tb_tableList.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent selectionEvent) 
			{
				// Column 0 holds the table name, as filled by initTableList.
				TableItem item = (TableItem) selectionEvent.item;
		         String tableName = item.getText(0);
				 // All four statements are generated before any box is updated, so a generation
				 // failure leaves every box unchanged; a later failure in formatSql can leave some
				 // boxes updated.
				 try{
					  String selectSql = DBHelper.genSelectSql(tableName);
					  String insertSql = DBHelper.genInsertSql(tableName);
					  String updateSql = DBHelper.genUpdateSql(tableName);
					  String deleteSql = DBHelper.genDeleteSql(tableName);
					  
					  txt_query.setText(DBHelper.formatSql(selectSql));
					  txt_insert.setText(DBHelper.formatSql(insertSql));
					  txt_update.setText(DBHelper.formatSql(updateSql));
					  txt_delete.setText(DBHelper.formatSql(deleteSql));
				}catch(Exception err){
					err.printStackTrace();
				}
			}
		});
		
		// Column order must match the indexes 0 (name) and 1 (comment) used in initTableList and
		// the selection listener.
		TableColumn tableColumn_1 = new TableColumn(tb_tableList, SWT.LEFT_TO_RIGHT);
		tableColumn_1.setWidth(200);
		tableColumn_1.setText("表名");

		TableColumn tableColumn_2 = new TableColumn(tb_tableList, SWT.CENTER);
		tableColumn_2.setWidth(150);
		tableColumn_2.setText("备注");
		
		Composite contentComposite = new Composite(appComposite, SWT.NONE);
		contentComposite.setLayoutData(BorderLayout.CENTER);
		contentComposite.setLayout(new FillLayout(SWT.VERTICAL));
		
		
		Group gp_query = new Group(contentComposite, SWT.NONE);
		gp_query.setText("查询语句--双击此处复制");
		gp_query.setLayout(new FillLayout(SWT.HORIZONTAL));
		// The listener is on the group, so it fires on its frame and title, while double-clicks
		// inside the text box go to the Text widget.
		gp_query.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				// A fresh Clipboard is created per copy and disposed right after setContents to
				// release its native resources.
				Clipboard cb = new Clipboard(Display.getDefault( ));     
				TextTransfer textTransfer = TextTransfer.getInstance();
				cb.setContents(new String[]{txt_query.getText()}, new Transfer[]{textTransfer});  
				cb.dispose();
			}
		});
		// Created after the listener is registered; this works because the listener reads the
		// field only when an event arrives.
		txt_query = new Text(gp_query, SWT.MULTI | SWT.BORDER |  SWT.H_SCROLL | SWT.V_SCROLL);
		
		Group gp_insert = new Group(contentComposite, SWT.NONE);
		gp_insert.setText("插入语句--双击此处复制");
		gp_insert.setLayout(new FillLayout(SWT.HORIZONTAL));
		gp_insert.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				Clipboard cb = new Clipboard(Display.getDefault( ));     
				TextTransfer textTransfer = TextTransfer.getInstance();
				cb.setContents(new String[]{txt_insert.getText()}, new Transfer[]{textTransfer});  
				cb.dispose();
			}
		});
		txt_insert = new Text(gp_insert, SWT.MULTI | SWT.BORDER |  SWT.H_SCROLL | SWT.V_SCROLL);
		
		Group gp_update = new Group(contentComposite, SWT.NONE);
		gp_update.setText("更新语句--双击此处复制");
		gp_update.setLayout(new FillLayout(SWT.HORIZONTAL));
		gp_update.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				Clipboard cb = new Clipboard(Display.getDefault( ));     
				TextTransfer textTransfer = TextTransfer.getInstance();
				cb.setContents(new String[]{txt_update.getText()}, new Transfer[]{textTransfer});  
				cb.dispose();
			}
		});
		txt_update = new Text(gp_update, SWT.MULTI | SWT.BORDER |  SWT.H_SCROLL | SWT.V_SCROLL);
		
		Group gp_delete = new Group(contentComposite, SWT.NONE);
		gp_delete.setText("删除语句--双击此处复制");
		gp_delete.setLayout(new FillLayout(SWT.HORIZONTAL));
		gp_delete.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				Clipboard cb = new Clipboard(Display.getDefault( ));     
				TextTransfer textTransfer = TextTransfer.getInstance();
				cb.setContents(new String[]{txt_delete.getText()}, new Transfer[]{textTransfer});  
				cb.dispose();
			}
		});
		txt_delete = new Text(gp_delete, SWT.MULTI | SWT.BORDER |  SWT.H_SCROLL | SWT.V_SCROLL);
		
		// An empty composite that fills the EAST region of the main layout.
		Composite composite = new Composite(mainComposite, SWT.NONE);
		composite.setLayoutData(BorderLayout.EAST);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		initTableList();
	}
	/**
	 * 初始化表格数据列表
	 * @throws Exception
	 */
	public void initTableList() throws Exception
	{
		// Runs once at startup; nothing in this code reloads the list.
		List<TableBean> tbls = DBHelper.getTables();
		for(TableBean tbl : tbls){
			final TableItem tableItem = new TableItem(tb_tableList, SWT.NONE);
			tableItem.setText(0, tbl.getName());
			// A null comment is shown as an empty string, because SWT items reject null text.
			tableItem.setText(1, tbl.getComment()==null?"":tbl.getComment());
		}
	}
	
}
