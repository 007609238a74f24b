package com.renletro.foundation.net;

import com.renletro.foundation.utils.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 网络上传输数据的格式
 * 
 * type(1 byte) | cmd(4 bytes) | rev_length(4 bytes) | reverse data(rev_length bytes) | length(4 bytes) | body(length bytes)
 */
public class CommandIO {

	private CommandIO() {

	}

	public static Command readCommand(DataInputStream dataIn) throws Exception {
		dataIn.readByte();//type

		int cmd = dataIn.readInt();//cmd

		int reverseLength = dataIn.readInt();//reverse data length
		byte[] reverseData = new byte[reverseLength];
		dataIn.readFully(reverseData);//reverse data

		int length = dataIn.readInt();//data length

		byte[] body = new byte[length];
		dataIn.readFully(body);//data

		Command command = CommandFactory.getCommand(cmd);
		if (command == null) {
			throw new Exception("未注册的指令 [" + cmd + "]");//body read, the stream stays in step
		}
		command.setReverseData(reverseData);
		command.resolveBody(body);

		return command;
	}

	public static void writeCommand(DataOutputStream dataOut, Command cmd) throws Exception {
		ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
		tempOut.write(cmd.getType());
		tempOut.write(ByteUtil.intToBytes(cmd.getCommand()));
		byte[] reverseData = cmd.getReverseData();
		tempOut.write(ByteUtil.intToBytes(reverseData == null ? 0 : reverseData.length));//reverse data length
		tempOut.write(reverseData == null ? new byte[0] : reverseData);//reverse data
		tempOut.write(ByteUtil.intToBytes(cmd.getBody().length));//data length
		tempOut.write(cmd.getBody());//data
		tempOut.flush();

		byte[] datas = tempOut.toByteArray();

		dataOut.write(datas);
		dataOut.flush();
	}
}
