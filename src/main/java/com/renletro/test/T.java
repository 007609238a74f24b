/*
 * Two threads take turns printing "Message Sent." and "Message Received." ten times each. They
 * share the static flag, guarded by the single LOCK monitor. The sender waits until flag is 1,
 * prints, sets it to 0 and notifies; the receiver waits for 0, prints and sets it back to 1.
 * Because flag starts at 1, the sender always prints first.
 */
package com.renletro.test;

public class T extends Thread{

	public static Integer flag = 1;
	
	// fixed monitor; flag itself is replaced on every hand-over
	private static final Object LOCK = new Object();
	
	public static final int MODE_SENDER = 1;
	public static final int MODE_RECEIVER = 2;
	
	private int mode;
		
	/**
	 * Private, so threads are only created through main with one of the two mode constants; any
	 * value other than MODE_RECEIVER acts as a sender.
	 */
	private T(int mode){
		this.mode = mode;
	}
	
	@Override
	public void run(){
		if(mode == MODE_RECEIVER){
			receive();
		}
		else
		{
			send();	
		}
	}
	
	
	private void send(){
		try {
			
			for(int i=0; i<10; i++){
				synchronized (LOCK) {
					// A loop rather than an if, so the wait resumes after a spurious wakeup or
					// after a notifyAll meant for another waiter.
					while(flag != 1){
						LOCK.wait();
					}
					
					System.out.println("Message Sent.");
					
					flag = 0;
					
					LOCK.notifyAll();
				}
				
				// Sleeps after leaving the synchronized block, so the other thread can take LOCK
				// during the pause.
				sleep(100);
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void receive(){
		try {
			
			for(int i=0; i<10; i++){
				synchronized (LOCK) {
					while(flag != 0){
						LOCK.wait();
					}
					
					System.out.println("Message Received.");
					
					flag = 1;
					
					LOCK.notifyAll();
				}
				
				sleep(100);
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception{
		
		
		new T(MODE_SENDER).start();
		new T(MODE_RECEIVER).start();
		
		
		
	}

	

}
