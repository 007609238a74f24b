/*
 * Singly linked list with an internal read cursor, used by ActivityPathBuilder to record each
 * branch of activities. Elements are appended at the tail and read in order with next(). Reading
 * through to null puts the cursor back at the head, which is why callers drain the list after an
 * early match. The copy constructor duplicates the element chain but shares the stored objects, so
 * appending to a copy leaves the source unchanged.
 */
package com.renletro.bpm.back;

import com.renletro.framework.core.Log;

/**
 * 回退路径,此对象是单向链表,也就是只具有next指针,只能从头向尾方向遍历,而且是进入路径
 */
public class ActPath {
	/**
	 * 当前数量
	 */
	private  long count;
	/**
	 * 头指针
	 */
	private ActElem head;
	/**
	 * 游标指针
	 */
	private ActElem pointer;
	
	public ActPath() {
		count = 0;
		head = null;
		pointer = null;
	}
	
	public ActPath(Object data) {
		count = 1;
		head = new ActElem(data);
		pointer = head;
	}
	
	public ActPath(ActPath actPath){
		try{
		this.count=actPath.count;
		// clone recursively copies every following element, so the two paths have separate chains.
		this.head=(ActElem)actPath.head.clone();
		this.pointer=head;
		}catch(CloneNotSupportedException e){
			Log.error("创建"+actPath.toString()+"路径失败");
		}
	}

	class ActElem implements Cloneable{
		/** 具体的数据 */
		protected Object data;
		/** 内部的下一个节点元素 */
		protected ActElem nextElen;
		/**
		 * 构造函数
		 * @param data
		 * @param next
		 */
		public ActElem(Object data, ActElem next) {
			this.data = data;
			this.nextElen = next;
		}
		/**
		 * 只有数据的构造方法
		 * @param data
		 */
		public ActElem(Object data) {
			this(data, null);
		}
		/**
		 * 设置下一个节点
		 * 
		 * @param next
		 */
		public void setNextElen(ActElem next) {
			this.nextElen = next;
		}
		/**
		 * 获得下一个元素
		 * 
		 * @return
		 */
		public ActElem next() {
			return this.nextElen;
		}
		/**
		 * 设置当前节点的数据
		 * 
		 * @param value
		 */
		public void setValue(Object value) {
			this.data = value;
		}
		/**
		 * 获得当前节点的数据
		 * 
		 * @return
		 */
		public Object getValue() {
			return this.data;
		}

		public String toString() {
			return data.toString();
		}
		
		protected Object clone() throws CloneNotSupportedException {
			ActElem actElemClone=null;
			// Recursion depth equals the length of the chain from this element.
			if(nextElen!=null){
				actElemClone=new ActElem(data,(ActElem)nextElen.clone());
			}else{
				actElemClone=new ActElem(data);
			}
			return actElemClone;
		}
	}
	/**
	 * 当前节点后正极添加节点
	 * 
	 * @param value
	 */
	public void addNextAct(Object value) {
		ActElem temp = new ActElem(value);
		if (this.head != null) {
			ActElem pointor = head;
			// 把元素添加到最后面.
			while (pointor.next() != null) {
				pointor = pointor.next();
			}
			pointor.setNextElen(temp);
		} else {
			this.head = temp;
			// The cursor is set only when the list was empty; otherwise its position is kept.
			this.pointer = temp;
		}
		this.count++;
	}
	
	/**
	 * 顺序获得下一个节点的数据
	 * 
	 * @return
	 */
	public Object  next() {
		if(isEmpty()){
			return null;
		}
		// After the last element has been returned, one extra call yields null and rewinds, so the
		// next loop starts again from the head.
		if (this.pointer == null) {
			reset();
			return null;
		}
		Object data = this.pointer.getValue();
		this.pointer = this.pointer.next();
		return data;
	}
	/**
	 * 将链表的游标重置到开始处
	 * 
	 */
	public void reset() {
		pointer = head;
	}
	
	public boolean isEmpty(){
		if(count==0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 獲得鏈表的實現鏈接
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		ActElem temp = head;
		while (temp != null) {
			// Identity comparison, since ActElem does not override equals; it keeps the separator
			// off the front.
			if (!temp.equals(head)) {
				sb.append(" ----> ");
			}
			sb.append(temp.data);
			temp = temp.next();
		}
		return sb.toString();
	}
	
	public static void main(String[] arg) throws CloneNotSupportedException{
		ActPath actPath=new ActPath();
		actPath.addNextAct("aa");
		actPath.addNextAct("bb");
		actPath.addNextAct("cc");
		actPath.addNextAct("dd");
		actPath.addNextAct("ee");
		// The copy alone receives ff, so the first loop prints aa to ee and the second prints aa
		// to ff.
		ActPath actPath1=new ActPath(actPath);
		actPath1.addNextAct("ff");
		String temp=null;
		while((temp=(String)actPath.next())!=null){
			System.out.println(temp);
		}
		System.out.println("xxxxxxxxxxxxxxxx");
		while((temp=(String)actPath1.next())!=null){
			System.out.println(temp);
		}
		
		System.out.println(actPath);
		
	}
}
