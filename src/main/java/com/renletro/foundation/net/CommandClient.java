package com.renletro.foundation.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 *	通用的指令客户端口
 *
 */
public class CommandClient {

	private DataOutputStream out;
	private DataInputStream in;

	public CommandClient(DataOutputStream o, DataInputStream i) {
		out = o;
		in = i;
	}

	/**
	 * 发送数据
	 * 
	 * @param cmd
	 * @return 返回的指令
	 * @throws Exception
	 */
	public Command sendCommand(Command cmd) throws Exception {
		return sendCommand(out, in, cmd);
	}

	/**
	 * 发送数据
	 * 
	 * @param dataOut
	 * @param dataIn
	 * @param cmd
	 * @return 返回的指令
	 * @throws Exception
	 */
	public static Command sendCommand(DataOutputStream dataOut, DataInputStream dataIn, Command cmd) throws Exception {
		CommandIO.writeCommand(dataOut, cmd);
		return CommandIO.readCommand(dataIn);
	}
	
}
