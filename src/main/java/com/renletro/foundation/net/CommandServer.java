/*
 * Handles one request per receiveCommand call: it decodes a command, finds the processor
 * registered for its code in a static map shared by all instances, and writes back that
 * processor's reply.
 */
package com.renletro.foundation.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 *	通用的指令监听口
 *
 */
public class CommandServer {

	private static Map<Integer, ICommandProcessor> handlerMap = new HashMap<Integer, ICommandProcessor>();
	
	public static void registerHandler(int cmd, ICommandProcessor handler) {
		synchronized (handlerMap) {
			handlerMap.put(cmd, handler);
		}
	}
	
	public static void unRegisterHandler(int cmd) {
		synchronized (handlerMap) {
			handlerMap.remove(cmd);
		}
	}
	
	public void receiveCommand(DataInputStream dataIn, DataOutputStream dataOut) throws Exception {
		Command cmd = CommandIO.readCommand(dataIn);

		ICommandProcessor handler = null;
		synchronized (handlerMap) {
			handler = handlerMap.get(cmd.getCommand());
		}
		
		CommandResp resp = null;
		
		if (handler != null) {
			resp = handler.processCommand(cmd);
		} 
		// When there is no processor, or the processor replies null, an EmptyCommandResp is still
		// sent so the caller's read has a frame.
		if (resp == null){
			resp = new EmptyCommandResp();
		}

		CommandIO.writeCommand(dataOut, resp);
	}

	
}
