/*
 * Maps command codes to Command subclasses, so a received code can be turned into a fresh object
 * that decodes the body. Code -99 is registered with EmptyCommandResp when the class loads.
 */
package com.renletro.foundation.net;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	封装指令重新生成
 *
 */
public abstract class CommandFactory {

	private static Log log = LogFactory.getLog(CommandFactory.class);
	private static Map<Integer, Class<? extends Command>> cmdClassMap = new HashMap<Integer, Class<? extends Command>>();

	static {
		registerCommand(-99, EmptyCommandResp.class);
	}

	private CommandFactory() {

	}

	/**
	 * 获取指令类
	 * 
	 * @param command
	 * @return 指令实例，未注册时返回null
	 */
	static public Command getCommand(int command) {
		Class<? extends Command> c = cmdClassMap.get(command);
		if (c == null) {
			return null;
		}
		try {
			// Each call builds a new instance through the no-argument constructor, and any failure
			// is rethrown unchecked.
			return c.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static public void registerCommand(int cmd, Class<? extends Command> c) {
		if (c == null) {
			log.warn("不能注册空的指令");
			return;
		}
		// Registering the same class again is allowed, but a different class for a code already
		// taken is logged and ignored, so the first registration stays.
		if (cmdClassMap.containsKey(cmd) && !c.getName().equals(cmdClassMap.get(cmd).getName())) {
			log.error(new StringBuilder("由于已经存在相同的指令 [").append(cmdClassMap.get(cmd).getName()).append("]，无法注册指令 [").append(c.getName()).append("]").toString());
			return;
		}
		log.debug(new StringBuilder("注册指令 [").append(c.getName()).append("]").toString());
		CommandFactory.cmdClassMap.put(cmd, c);
	}

	static public void unRegisterCommand(int cmd) {
		CommandFactory.cmdClassMap.remove(cmd);
	}
}
