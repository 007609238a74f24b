/*
 * Tracks which HttpSession belongs to which logged-in user and terminal, applies configured login,
 * timeout, terminal, redirect and captcha policies, and keeps per-user attributes shared by all of
 * a user's sessions. userLogin and userLogout are the only writers of the session maps, and both
 * are static synchronized, so they lock LoginUserSession.class. The background checker takes the
 * same lock to copy the session info before scanning it. initPolicy fills the policy tables from
 * FrameworkConfig, and loadLoginAdapters loads the adapters that getLoginUserInfo uses; both have
 * to run before logins for their settings to apply.
 */
package com.renletro.framework.core;

import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.security.ILoginAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class LoginUserSession {
	/**
	 * userLogin returns this value on success, and listeners must return it to let a login or
	 * logout go through.
	 */
	public static final int LOGIN_LOGOUT_SUCCESS = 0;
	/**
	 * Returned by userLogin for a null user, and also when a login listener throws.
	 */
	public static final int LOGIN_ACCOUNT_INVALID = 2010;
	/** 登录验证码验证失败 */
	public static final int LOGIN_VCODE_INVALID = 2012;
	/** 登录验证码失效 */
	public static final int LOGIN_VCODE_TIMEOUT = 2013;
	/** 登录IP受限 */
	public static final int LOGIN_IP_RESTRICT = 2009;
	/** 系统中该账号已经登录 */
	public static final int LOGIN_ALREADY_LOGIN = 2014;
	/** 终端登录受限 */
	public static final int LOGIN_TERMINAL_INVALID = 2015;

	/**
	 * Callbacks run inside userLogin and userLogout while the class lock is held. For login, the
	 * first non-zero result stops the chain and becomes userLogin's return code.
	 */
	public static interface IUserLogListener {
		/**
		 * 会话登录
		 * @param user
		 * @param session
		 * @return
		 */
		int login(LoginUser user, HttpSession session);

		/**
		 * 会话注销
		 * @param user
		 * @param session
		 */
		int logout(LoginUser user, HttpSession session);
	}

	/**
	 * No-op listener whose methods return 0, so login and logout always go ahead. It is a
	 * non-static inner class, so creating one needs a LoginUserSession instance.
	 */
	public class UserLoginAdapter implements IUserLogListener {

		@Override
		public int login(LoginUser user, HttpSession session) {

			return 0;
		}

		@Override
		public int logout(LoginUser user, HttpSession session) {

			return 0;
		}

	}

	/**
	 * Daemon thread that forces logout of sessions whose idle time is longer than their timeout.
	 * Being a daemon, it does not keep the JVM alive.
	 */
	private static class SessionChecker extends Thread {

		SessionChecker() {

			setDaemon(true);
		}

		@Override
		public void run() {

			// The first scan runs after 200 ms, and later scans every 2000 ms. After an exception
			// the next scan waits 5 minutes (300000 ms), then the interval goes back to 2000 ms
			// once a scan succeeds.
			long sleepTime = 200;
			while (true) {
				try {
					Thread.sleep(sleepTime);
					// 遍历副本，注销会话时会修改原集合
					Collection<SessionInfo> sessionInfos;
					// userLogout changes SESSION_INFO_MAP, so the values are copied under the same
					// class lock that userLogin and userLogout hold.
					synchronized (LoginUserSession.class) {
						sessionInfos = new ArrayList<SessionInfo>(SESSION_INFO_MAP.values());
					}
					for (SessionInfo s : sessionInfos) {
						// For example, if the last activity was at t=0 and the timeout is 1800000
						// ms, the session is logged out on the first scan after t=1800000.
						if (System.currentTimeMillis() - s.lastActiveTime > s.timeout) {
							Log.debug(new StringBuilder("会话 [").append(s.session.getId()).append("] 因超时强制注销").toString());
							userLogout(s.session);
						}
					}
					sleepTime = 2000;
				} catch (Exception ex) {
					Log.error("检查Session失败", ex);
					sleepTime = 5 * 60 * 1000;
				}
			}
		}

	}

	/**
	 * Per-session idle tracking. lastActiveTime starts at creation and is moved forward only by
	 * updateSessionInfo.
	 */
	private static class SessionInfo {
		/** 最后一次活动时间 */
		private long lastActiveTime = System.currentTimeMillis();
		/** 创建时间 */
		private long createTime = System.currentTimeMillis();
		private HttpSession session;
		private Long timeout;

		SessionInfo(HttpSession session, long timeout) {

			this.session = session;
			this.timeout = timeout;
			if (this.session != null) {
				// 14400 seconds is 4 hours. The container's own expiry is set to this value
				// whatever the policy timeout is.
				this.session.setMaxInactiveInterval(14400);
			}
		}

	}

	/**
	 * Idle timeout in milliseconds, chosen by user type and terminal. Configured values are in
	 * minutes and are multiplied by 60000 when stored.
	 */
	private static class LoginTimeoutPolicy {
		/**
		 * The default is 30 minutes, which is 1800000 ms.
		 */
		private static Long DEFAULT_POLICY = 30 * 60 * 1000L;
		private static final Map<String, Integer> POLICY_MAP = new StringHashMap<>(true);

		public static void setDefaultPolicy(long policy) {

			DEFAULT_POLICY = policy;
		}

		public static Long getDefaultPolicy() {

			return DEFAULT_POLICY;
		}

		/**
		 * Expects entries such as {1,WEB,30}{2,*,60}, each as userType,terminal,minutes. Empty
		 * pieces from the split are skipped, and entries with fewer than three fields are logged
		 * and ignored.
		 */
		public static void initPolicy(String policyStr) {

			if (policyStr == null) {
				return;
			}
			Log.debug(new StringBuilder("初始化会话超时策略配置：").append(policyStr).toString());
			String[] ps = policyStr.split(POLICY_SPLIT_PATTERN);
			for (String p : ps) {
				if (StringUtil.isNull(p)) {
					continue;
				}
				String[] pc = p.split(",");
				if (pc.length < 3) {
					Log.debug(new StringBuilder("不正确的配置：").append(p).toString());
					continue;
				}
				Integer userType = StringUtil.getInt(pc[0]);
				Integer policy = StringUtil.getInt(pc[2]);
				addPolicy(userType, pc[1], policy);
			}
		}

		/**
		 * An entry whose type and terminal are both blank is dropped. The timeout has to be a
		 * positive number of minutes. A null type or blank terminal is stored as the wildcard "*".
		 * For example, (1, " APP ", 30) stores key "1_APP" with value 1800000.
		 */
		static void addPolicy(Integer userType, String terminal, Integer policy) {

			if (userType == null && StringUtil.isNull(terminal)) {
				return;
			}
			if (policy == null || policy.intValue() <= 0) {
				Log.info(new StringBuilder("不正确的会话超时策略 [").append(policy).append("]").toString());
				return;
			}

			String userTypeKey = userType == null ? "*" : StringUtil.valueOf(userType);
			String terminalKey = (StringUtil.isNull(terminal)) ? "*" : terminal.trim();
			POLICY_MAP.put(new StringBuilder(userTypeKey).append("_").append(terminalKey).toString(), policy * 60 * 1000);
		}

		/**
		 * Lookup goes from the most to the least specific key. For type 1 and terminal APP it
		 * tries "1_APP", then "1_*", then "*_APP", then "*_*", and if none is found it returns the
		 * default.
		 */
		public static Long getPolicy(Integer userType, String terminal) {

			if (userType == null && StringUtil.isNull(terminal)) {
				return DEFAULT_POLICY;
			}
			String userTypeKey = userType == null ? "*" : StringUtil.valueOf(userType);
			String terminalKey = (StringUtil.isNull(terminal)) ? "*" : terminal.trim();
			Integer p = POLICY_MAP.get(new StringBuilder(userTypeKey).append("_").append(terminalKey).toString());
			if (p == null) {
				p = POLICY_MAP.get(new StringBuilder(userTypeKey).append("_*").toString());
			}
			if (p == null) {
				p = POLICY_MAP.get(new StringBuilder("*_").append(terminalKey).toString());
			}
			if (p == null) {
				p = POLICY_MAP.get("*_*");
			}
			return p == null ? DEFAULT_POLICY : (long) p;
		}
	}

	/**
	 * Decides what happens when the same user id and terminal already has a session. It uses the
	 * same key scheme and fallback order as LoginTimeoutPolicy.
	 */
	private static class LoginPolicy {
		/** 同一终端只允许一个会话，拒绝新的登录 */
		public static final int SINGLE_SESSION = 0;
		/**
		 * 同一终端只允许一个会话
		 * 新会话接管旧会话
		 */
		public static final int SINGLE_SESSION_KICK = 1;
		/** 同一终端允许多个会话 */
		public static final int MULTI_SESSION = 2;
		/**
		 * Replaced by initPolicy with the login-default-policy setting.
		 */
		private static int DEFAULT_POLICY = SINGLE_SESSION;
		private static final Map<String, Integer> POLICY_MAP = new StringHashMap<>(true);

		public static void setDefaultPolicy(int policy) {

			DEFAULT_POLICY = policy;
		}

		public static int getDefaultPolicy() {

			return DEFAULT_POLICY;
		}

		public static void initPolicy(String policyStr) {

			if (policyStr == null) {
				return;
			}
			Log.debug(new StringBuilder("初始化登录策略配置：").append(policyStr).toString());
			String[] ps = policyStr.split(POLICY_SPLIT_PATTERN);
			for (String p : ps) {
				if (StringUtil.isNull(p)) {
					continue;
				}
				String[] pc = p.split(",");
				if (pc.length < 3) {
					Log.debug(new StringBuilder("不正确的配置：").append(p).toString());
					continue;
				}
				Integer userType = StringUtil.getInt(pc[0]);
				Integer policy = StringUtil.getInt(pc[2]);
				addPolicy(userType, pc[1], policy);

			}
		}

		static void addPolicy(Integer userType, String terminal, Integer policy) {

			if (userType == null && StringUtil.isNull(terminal)) {
				return;
			}
			// Only 0, 1 and 2 are accepted. Any other value is logged and the entry is not stored.
			if (policy == null || (policy != SINGLE_SESSION && policy != SINGLE_SESSION_KICK && policy != MULTI_SESSION)) {
				Log.info(new StringBuilder("不正确的登录策略 [").append(policy).append("]").toString());
				return;
			}

			String userTypeKey = userType == null ? "*" : StringUtil.valueOf(userType);
			String terminalKey = (StringUtil.isNull(terminal)) ? "*" : terminal.trim();
			POLICY_MAP.put(new StringBuilder(userTypeKey).append("_").append(terminalKey).toString(), policy);
		}

		public static int getPolicy(Integer userType, String terminal) {

			if (userType == null && StringUtil.isNull(terminal)) {
				return DEFAULT_POLICY;
			}
			String userTypeKey = userType == null ? "*" : StringUtil.valueOf(userType);
			String terminalKey = (StringUtil.isNull(terminal)) ? "*" : terminal.trim();
			Integer p = POLICY_MAP.get(new StringBuilder(userTypeKey).append("_").append(terminalKey).toString());
			if (p == null) {
				p = POLICY_MAP.get(new StringBuilder(userTypeKey).append("_*").toString());
			}
			if (p == null) {
				p = POLICY_MAP.get(new StringBuilder("*_").append(terminalKey).toString());
			}
			if (p == null) {
				p = POLICY_MAP.get("*_*");
			}
			return p == null ? DEFAULT_POLICY : p.intValue();
		}

	}

	/**
	 * Redirect target per user type and terminal. Unlike the other policies, lookup uses only the
	 * exact key, with no wildcard fallback.
	 */
	private static class LoginRedirectPolicy {
		private static String DEFAULT_POLICY = null;
		private static final Map<String, String> POLICY_MAP = new StringHashMap<>(true);

		public static void setDefaultPolicy(String policy) {

			DEFAULT_POLICY = policy;
		}

		public static String getDefaultPolicy() {

			return DEFAULT_POLICY;
		}

		public static void initPolicy(String policyStr) {

			if (policyStr == null) {
				return;
			}
			Log.debug(new StringBuilder("初始化转向策略配置：").append(policyStr).toString());
			String[] ps = policyStr.split(POLICY_SPLIT_PATTERN);
			for (String p : ps) {
				if (StringUtil.isNull(p)) {
					continue;
				}
				String[] pc = p.split(",");
				if (pc.length < 3) {
					Log.debug(new StringBuilder("不正确的配置：").append(p).toString());
					continue;
				}
				Integer userType = StringUtil.getInt(pc[0]);
				addPolicy(userType, pc[1], pc[2]);
			}
		}

		/**
		 * Blank targets are rejected. A null type gives key "*_terminal", and a blank terminal
		 * gives "type_*".
		 */
		static void addPolicy(Integer userType, String terminal, String policy) {

			if (userType == null && StringUtil.isNull(terminal)) {
				return;
			}
			if (StringUtil.isNull(policy)) {
				Log.info(new StringBuilder("不正确的转向策略 [").append(policy).append("]").toString());
				return;
			}
			String key = null;
			if (userType == null) {
				key = new StringBuilder("*_").append(terminal.trim()).toString();
			} else if (StringUtil.isNull(terminal)) {
				key = userType + "_*";
			} else {
				key = userType + "_" + terminal.trim();
			}

			POLICY_MAP.put(key, policy);
		}

		/**
		 * For example, type 1 and terminal WEB looks up only "1_WEB". An entry stored as "1_*" is
		 * reached only when the terminal passed in is blank.
		 */
		public static String getPolicy(Integer userType, String terminal) {

			if (userType == null && StringUtil.isNull(terminal)) {
				return DEFAULT_POLICY;
			}
			String key = null;
			if (userType == null) {
				key = new StringBuilder("*_").append(terminal.trim()).toString();
			} else if (StringUtil.isNull(terminal)) {
				key = userType + "_*";
			} else {
				key = userType + "_" + terminal.trim();
			}
			String p = POLICY_MAP.get(key);
			return StringUtil.isNull(p) ? DEFAULT_POLICY : p;
		}
	}

	/**
	 * Lists the terminals that each user type may log in from. Entries look like {1,WEB,APP}, and
	 * the names are stored trimmed and upper-cased.
	 */
	public static class LoginTerminalPolicy {
		private static final Map<Integer, Set<String>> POLICY_MAP = new HashMap<Integer, Set<String>>();
		/**
		 * This is read from FrameworkConfig when the class is first initialised, with WEB used if
		 * the setting is absent.
		 */
		private static String DEFAULT_TERMINAL = FrameworkConfig.getInstance().getParam("login-default-terminal", "WEB");

		public static String getDefault() {

			return DEFAULT_TERMINAL;
		}

		private static void initPolicy(String policyStr) {

			if (policyStr == null) {
				return;
			}
			Log.debug(new StringBuilder("初始化登录终端策略配置：").append(policyStr).toString());
			String[] ps = policyStr.split(POLICY_SPLIT_PATTERN);
			for (String p : ps) {
				if (StringUtil.isNull(p)) {
					continue;
				}
				String[] pc = p.split(",");
				// An entry needs a user type plus at least one terminal. Entries with a type that
				// does not parse are ignored. Repeated entries for the same type add to its set.
				if (pc.length <= 1) {
					continue;
				}
				Integer userType = StringUtil.getInt(pc[0]);
				if (userType == null) {
					continue;
				}
				Set<String> pset = POLICY_MAP.get(userType);
				if (pset == null) {
					pset = new HashSet<String>();
					POLICY_MAP.put(userType, pset);
				}
				for (int i = 1; i < pc.length; i++) {
					pset.add(pc[i].trim().toUpperCase());
				}
			}
		}

		/**
		 * Returns 1 when the type has no restriction, including a null type. It returns -1 when
		 * the terminal is blank or not in the set, and 0 when it is allowed. The check ignores
		 * case and surrounding spaces, so " web " matches WEB.
		 */
		public static int checkTerminalPolicy(Integer userType, String terminal) {

			Set<String> pset = POLICY_MAP.get(userType);
			if (pset == null || pset.size() == 0) {
				return 1;
			}
			if (StringUtil.isNull(terminal)) {
				return -1;
			}
			return pset.contains(terminal.trim().toUpperCase()) ? 0 : -1;
		}
	}

	/**
	 * Captcha mode per terminal. Mode 0 skips the check, mode 1 requires the issued code, and mode
	 * 2 also accepts a shared common code.
	 */
	private static class LoginCaptchaPolicy {
		private String terminal;
		private int policy;
		private String commonCaptcha;
		private static Map<String, LoginCaptchaPolicy> POLICY_MAP = new HashMap<String, LoginCaptchaPolicy>();

		public static LoginCaptchaPolicy getPolicy(String terminal) {

			return POLICY_MAP.get(terminal);
		}

		public static void initPolicy(String policyStr) {

			if (policyStr == null) {
				return;
			}
			Log.debug(new StringBuilder("初始化终端校验码策略配置：").append(policyStr).toString());
			String[] ps = policyStr.split(POLICY_SPLIT_PATTERN);
			for (String p : ps) {
				if (StringUtil.isNull(p)) {
					continue;
				}
				String[] pc = p.split(",");
				if (pc.length <= 1) {
					continue;
				}
				LoginCaptchaPolicy lp = new LoginCaptchaPolicy();
				// The key is the trimmed terminal, but getPolicy looks up the terminal exactly as
				// given, so surrounding spaces at lookup would miss the entry.
				lp.terminal = pc[0].trim();
				Integer policy = StringUtil.getInt(pc[1]);
				if (policy != null) {
					lp.policy = policy;
				} else {
					// If the mode cannot be parsed, it falls back to 1, which requires the issued
					// code.
					lp.policy = 1;
				}
				if (pc.length > 2) {
					lp.commonCaptcha = pc[2].trim();
				}
				POLICY_MAP.put(lp.terminal, lp);
			}
		}
	}

	/** key: UserId-Terminal */
	private static Map<String, Map<String, HttpSession>> USER_SESSION_MAP = new HashMap<String, Map<String, HttpSession>>();
	/**
	 * Maps session id to the logged-in user. userLogout removes the entry first and uses it to
	 * find what else to clean up.
	 */
	private static Map<String, LoginUser> SESSION_USER_MAP = new HashMap<String, LoginUser>();
	/**
	 * Maps session id to its idle-timeout record, which the checker scans and updateSessionInfo
	 * refreshes.
	 */
	private static Map<String, SessionInfo> SESSION_INFO_MAP = new HashMap<String, SessionInfo>();

	/**
	 * Maps user id to attributes shared by all of that user's sessions. The map is created at
	 * login and dropped once no terminal key is left for the user.
	 */
	private static Map<Long, Map<String, Object>> USER_GLOBAL_ATTRIBUTE = new HashMap<Long, Map<String, Object>>();

	/**
	 * Every terminal name that has ever logged in, with "*" standing for a blank one.
	 * cleanUserDatas uses it to rebuild each possible userId-terminal key.
	 */
	private static Set<String> TERMINALS = new HashSet<String>();
	private static List<IUserLogListener> logListeners = new ArrayList<IUserLogListener>();

	private static List<ILoginAdapter> loginAdapters = new ArrayList<ILoginAdapter>();

	/**
	 * Maps user id to one LoginUser for each live login. userLogout removes entries by equals.
	 */
	private static Map<Long, List<LoginUser>> loginUserCache = new HashMap<Long, List<LoginUser>>();

	public static final String UserSession_Key = "_com_renletro_UserSesion";

	private static SessionChecker SESSION_CHECKER = null;

	/**
	 * Starts at most one checker. Later calls do nothing once the field is set.
	 */
	public static void startChecker() {

		if (SESSION_CHECKER != null) {
			return;
		}
		Log.debug("启动Session检查");
		SESSION_CHECKER = new SessionChecker();
		SESSION_CHECKER.start();
	}

	public static void registerListener(IUserLogListener l) {

		// Duplicates are detected with equals, so the same listener is never run twice per event.
		if (!logListeners.contains(l)) {
			logListeners.add(l);
		}
	}

	public static void unregisterListener(IUserLogListener l) {

		logListeners.remove(l);
	}

	/**
	 * Uses the user stored in the current session. If there is none, each adapter is asked in
	 * order, and the first user that userLogin accepts with 0 becomes the logged-in user for this
	 * session.
	 */
	public static LoginUser getLoginUserInfo() {
		if (ApplicationManager.getSession() == null) {
			return null;
		}
		LoginUser user = (LoginUser) ApplicationManager.getSession().getAttribute(UserSession_Key);
		if (user == null && loginAdapters != null) {
			for (ILoginAdapter a : loginAdapters) {
				LoginUser tmpU = a.getLoginUser(ApplicationManager.getSession(), ApplicationManager.getRequest());
				if(tmpU != null && LoginUserSession.userLogin(tmpU) == 0){
					user = tmpU;
					break;
				}
			}
		}
		return user;
	}

	public static synchronized int userLogin(LoginUser user) {
		// 用户为空视为账号无效
		if (user == null) {
			return LoginUserSession.LOGIN_ACCOUNT_INVALID;
		}
		// A blank terminal is keyed as "*", so user 42 with no terminal gets the key "42-*".
		String term = StringUtil.isNull(user.getLoginTerminal()) ? "*" : user.getLoginTerminal().trim();
		// 检查终端登陆策略
		if (LoginTerminalPolicy.checkTerminalPolicy(user.getType_id(), user.getLoginTerminal()) == -1) {
			return LOGIN_TERMINAL_INVALID;
		}

		if (!TERMINALS.contains(term)) {
			TERMINALS.add(term);
		}
		String key = user.getId() + "-" + term;

		Log.debug(new StringBuilder("用户登录 [ID: ").append(user.getId()).append(", Terminal: ").append(user.getLoginTerminal()).append("]").toString());
		//检查登陆策略
		Map<String, HttpSession> userSessions = USER_SESSION_MAP.get(key);
		// The policy applies only when this user id and terminal already has sessions.
		// SINGLE_SESSION rejects the new login, SINGLE_SESSION_KICK logs out one existing session
		// first, and MULTI_SESSION just adds another session.
		if (userSessions != null && userSessions.size() > 0) {
			Integer policy = LoginPolicy.getPolicy(user.getType_id(), user.getLoginTerminal());
			if (policy == LoginPolicy.SINGLE_SESSION) {
				return LoginUserSession.LOGIN_ALREADY_LOGIN;
			} else if (policy == LoginPolicy.SINGLE_SESSION_KICK) {
				// Only one session is removed, whichever the HashMap returns first.
				HttpSession s = userSessions.values().iterator().next();
				userLogout(s);
			}
		}

		HttpSession session = ApplicationManager.getSession();
		// This check comes after any kick. If the kicked session's logout removed the user's
		// attribute map, a new one is created here.
		boolean newAttribute = !USER_GLOBAL_ATTRIBUTE.containsKey(user.getId());
		if (newAttribute) {
			USER_GLOBAL_ATTRIBUTE.put(user.getId(), new HashMap<String, Object>());
		}
		// Session info and the global attribute map are created before listeners run. If a
		// listener rejects the login, the session info is removed again, and the attribute map
		// too if it was created here.
		SESSION_INFO_MAP.put(session.getId(), new SessionInfo(session, LoginTimeoutPolicy.getPolicy(user.getType_id(), user.getLoginTerminal())));

		int listenerResult = 0;
		try {
			for (IUserLogListener l : logListeners) {
				listenerResult = l.login(user, session);
				if (listenerResult != 0) {
					break;
				}
			}
		} catch (Exception ex) {
			// A throwing listener rejects the login with LOGIN_ACCOUNT_INVALID, and later
			// listeners are not run.
			listenerResult = LoginUserSession.LOGIN_ACCOUNT_INVALID;
			Log.error("触发登录事件失败", ex);
		}
		if (listenerResult != 0) {
			Map<String, Object> cache = newAttribute ? USER_GLOBAL_ATTRIBUTE.remove(user.getId()) : null;
			if (cache != null) {
				cache.clear();
			}
			SESSION_INFO_MAP.remove(session.getId());
			return listenerResult;
		}

		user.setSessionId(session.getId());
		session.setAttribute(UserSession_Key, user);
		if (userSessions == null) {
			userSessions = new HashMap<String, HttpSession>();
		}
		// The map is put back even if it already existed. When a kick emptied it, cleanUserDatas
		// removed it from USER_SESSION_MAP, and this restores it.
		USER_SESSION_MAP.put(key, userSessions);
		userSessions.put(session.getId(), session);

		SESSION_USER_MAP.put(session.getId(), user);

		List<LoginUser> loginUserList = loginUserCache.get(user.getId());
		if (loginUserList == null) {
			loginUserList = new ArrayList<>();
			loginUserCache.put(user.getId(), loginUserList);
		}
		loginUserList.add(user);

		return 0;
	}

	/**
	 * Also works for a session with no logged-in user: its timeout record and all its attributes
	 * are still removed. The lock is reentrant, so userLogin can call this while it holds the
	 * lock.
	 */
	public static synchronized void userLogout(HttpSession session) {
		LoginUser user = SESSION_USER_MAP.remove(session.getId());
		if (user != null) {
			try {
				for (IUserLogListener l : logListeners) {
					// All listeners share one try block, so an exception skips the remaining
					// listeners, but cleanup still goes on.
					l.logout(user, session);
				}
			} catch (Exception ex) {
				Log.error("处理注销事件失败", ex);
			}
			//退出登录时，把用户登录的所有Session数据表移除
			cleanUserDatas(user);
		}
		SESSION_INFO_MAP.remove(session.getId());

		if (user != null) {
			List<LoginUser> loginUserList = loginUserCache.get(user.getId());
			if (loginUserList != null && loginUserList.size() > 0) {
				loginUserList.remove(user);
			}
		}
		// Every attribute is removed, including UserSession_Key, so getLoginUserInfo no longer
		// finds a user in this session.
		cleanSession(session);
	}

	/**
	 * 清空用户的所有数据
	 * @param user
	 */
	private static void cleanUserDatas(LoginUser user) {
		if (user == null) {
			return;
		}

		Log.debug(new StringBuilder("清空用户数据 [ID: ").append(user.getId()).append("]").toString());

		// This rebuilds the same key that userLogin used, so the terminal value must not change
		// while the user is logged in.
		String key = user.getId() + "-" + (StringUtil.isNull(user.getLoginTerminal()) ? "*" : user.getLoginTerminal().trim());
		Map<String, HttpSession> userSessions = USER_SESSION_MAP.get(key);
		if (userSessions != null) {
			userSessions.remove(user.getSessionId());
			if (userSessions.size() == 0) {
				USER_SESSION_MAP.remove(key);
			}
		} else if (USER_SESSION_MAP.containsKey(key)) {
			USER_SESSION_MAP.remove(key);
		}

		//所有终端都退出之后，清空用户缓存
		boolean allLogout = true;
		// The global attributes are dropped only when no userId-terminal key is left for any
		// terminal in TERMINALS. For example, logging out of WEB while an APP session is still
		// open keeps them.
		for (String t : TERMINALS) {
			if (USER_SESSION_MAP.containsKey(user.getId() + "-" + t)) {
				allLogout = false;
				break;
			}
		}
		if (allLogout) {
			Map<String, Object> cache = USER_GLOBAL_ATTRIBUTE.remove(user.getId());
			if (cache != null) {
				cache.clear();
			}
		}

	}

	private static void cleanSession(HttpSession session) {
		Enumeration<String> names = session.getAttributeNames();
		while (names.hasMoreElements()) {
			session.removeAttribute(names.nextElement());
		}
	}

	/**
	 * Does nothing when there is no current session.
	 */
	public static void setSessionAtribute(String key, Object value) {
		HttpSession session = ApplicationManager.getSession();
		if (session == null) {
			return;
		}
		session.setAttribute(key, value);
	}

	/**
	 * Writes into the map that userLogin creates, so userId has to belong to a user who is
	 * currently logged in.
	 */
	public static void setAttribute(Long userId, String key, Object value) {
		Map<String, Object> cache = USER_GLOBAL_ATTRIBUTE.get(userId);
		cache.put(key, value);
	}

	/**
	 * Removes the key from the logged-in user's shared attributes, not from the session itself. It
	 * returns null when there is no session or no user.
	 */
	public static Object removeSessionAttribute(String key) {
		HttpSession session = ApplicationManager.getSession();
		if (session == null) {
			return null;
		}
		//检查session是否已经登录
		LoginUser u = (LoginUser) session.getAttribute(UserSession_Key);
		if (u == null) {
			return null;
		}
		return removeAttribute(u.getId(), key);
	}

	public static Object removeAttribute(Long userId, String key) {
		Map<String, Object> map = USER_GLOBAL_ATTRIBUTE.get(userId);
		if (map != null) {
			return map.remove(key);
		}
		return null;
	}

	public static Object getAttribute(String key) {
		HttpSession session = ApplicationManager.getSession();
		// 如果session登录才取
		if (session == null) {
			return null;
		}
		//检查session是否已经登录
		LoginUser u = (LoginUser) session.getAttribute(UserSession_Key);
		if (u == null) {
			return null;
		}
		return getAttribute(u.getId(), key);
	}

	public static Object getAttribute(Long userId, String key) {
		Map<String, Object> map = USER_GLOBAL_ATTRIBUTE.get(userId);
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	/**
	 * Uses the user logged into the current session and returns null when there is none.
	 */
	public static <T> T getAttribute(Class<T> t) {
		HttpSession session = ApplicationManager.getSession();
		if (session == null) {
			return null;
		}
		//检查session是否已经登录
		LoginUser u = (LoginUser) session.getAttribute(UserSession_Key);
		if (u == null) {
			return null;
		}
		return getAttribute(u.getId(), t);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getAttribute(Long userId, Class<T> t) {
		Map<String, Object> map = USER_GLOBAL_ATTRIBUTE.get(userId);
		if (map == null) {
			return null;
		}
		// The first value that is an instance of t is returned. With several matches, which one
		// comes back depends on HashMap iteration order.
		for (Object o : map.values()) {
			if (t.isInstance(o)) {
				return (T) o;
			}
		}
		return null;
	}
	
	public static Map<String, HttpSession> getUserSession(Long userId, String terminal) {
		// With a blank terminal, the key "42-" is used as a prefix, so it matches "42-WEB" and
		// "42-*" but not "420-WEB". The result is always a new map.
		String key = userId + "-" + (StringUtil.isNull(terminal) ? "" : terminal.trim());
		Map<String, HttpSession> tmp = new HashMap<String, HttpSession>();
		if (StringUtil.isNull(terminal)) {
			for (String k : USER_SESSION_MAP.keySet()) {
				if (k != null && k.startsWith(key)) {
					tmp.putAll(USER_SESSION_MAP.get(k));
				}
			}
			return tmp;
		}
		if (USER_SESSION_MAP.containsKey(key)) {
			tmp.putAll(USER_SESSION_MAP.get(key));
		}
		return tmp;
	}

	public static Map<Long, List<LoginUser>> getLoginUser(Long... userIds) {
		Map<Long, List<LoginUser>> result = new HashMap<>();
		// Ids that have no cached list are left out of the result. The cached lists are put into
		// the result as they are.
		for (Long userId : userIds) {
			List<LoginUser> loginUserList = loginUserCache.get(userId);
			if (loginUserList != null) {
				result.put(userId, loginUserList);
			}
		}
		return result;
	}

	/**
	 * Moves the session's idle clock forward. Sessions without a record, meaning those not logged
	 * in, are ignored.
	 */
	public static void updateSessionInfo(HttpSession session) {
		SessionInfo sinfo = SESSION_INFO_MAP.get(session.getId());
		if (sinfo == null) {
			return;
		}
		sinfo.lastActiveTime = System.currentTimeMillis();
	}

	/**
	 * When the terminal has no captcha policy, the input must match the issued code. Mode 2 also
	 * accepts the configured common code.
	 */
	public static boolean validateCaptcha(String terminal, String userInput, String code) {
		LoginCaptchaPolicy lp = LoginCaptchaPolicy.getPolicy(terminal);
		if (lp != null) {
			if (lp.policy == 0) {
				return true;
			}
			if (StringUtil.isEquals(userInput, code, true)) {
				return true;
			}
			if (lp.policy == 2) {
				if (StringUtil.isEquals(userInput, lp.commonCaptcha, true)) {
					return true;
				}
			}
			return false;
		}
		return StringUtil.isEquals(userInput, code, true);
	}

	/**
	 * Empty settings add no entries. The login default policy is read with a fallback of "0",
	 * which is SINGLE_SESSION.
	 */
	public static void initPolicy() {
		FrameworkConfig frmConfig = FrameworkConfig.getInstance();
		LoginPolicy.setDefaultPolicy(StringUtil.getInt(frmConfig.getParam("login-default-policy", "0")));
		LoginPolicy.initPolicy(frmConfig.getParam("login-policy", ""));

		LoginRedirectPolicy.setDefaultPolicy(frmConfig.getParam("login-default-redirect-policy", ""));
		LoginRedirectPolicy.initPolicy(frmConfig.getParam("login-redirect-policy", ""));

		LoginTerminalPolicy.initPolicy(frmConfig.getParam("login-terminal-policy", ""));

		LoginCaptchaPolicy.initPolicy(frmConfig.getParam("login-captcha-policy", ""));

		LoginTimeoutPolicy.initPolicy(frmConfig.getParam("login-timeout-policy", ""));
	}

	/**
	 * Returns a copy of the map, so it can be iterated while logins and logouts continue. The
	 * LoginUser objects in it are not copied.
	 */
	public static Map<String, LoginUser> getSessionUsers() {
		return new HashMap<String, LoginUser>(SESSION_USER_MAP);
	}

	/** 通用Policy分割正则 */
	private static String POLICY_SPLIT_PATTERN = "\\{|\\}|\\}\\{";

	/**
	 * Reads comma-separated class names. A class that fails to load is logged and skipped. Each
	 * call adds to the existing list.
	 */
	public static void loadLoginAdapters() {
		FrameworkConfig frmCfg = FrameworkConfig.getInstance();
		String[] adapters = frmCfg.getParam("login-adapters", "").split(",");
		for (String adpt : adapters) {
			if (StringUtil.isNull(adpt)) {
				continue;
			}
			try {
				ILoginAdapter a = ClassUtils.instanceObj(ILoginAdapter.class, adpt.trim());
				loginAdapters.add(a);
			} catch (Exception ex) {
				Log.error("初始化LoginAdapter失败", ex);
			}
		}
	}
}
