/*
 * Handles login, logout, captcha images and a query of who is logged in for one HTTP session.
 * getImageInput stores a random captcha text and its creation time in the session and returns the
 * rendered image. loginInfo reads the request parameters and checks the captcha's age and value
 * against those session attributes. It then checks the credentials, the client IP rule and the
 * session-login code, and answers with a JsonObject whose header carries a result code and whose
 * body carries a content message and URL; remessage mirrors the message text. getLoginUser writes
 * its JSON array straight to the response instead.
 */
package com.renletro.service.security.action;

import com.alibaba.fastjson.JSONObject;
import com.renletro.foundation.utils.MD5Encryptor;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.service.security.IPRuleHelper;
import com.renletro.service.security.SessionListener;
import com.renletro.service.security.UserLogService;
import com.renletro.service.security.entity.IPRuleCheckResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserLogAction extends BaseAction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Session attribute names for the captcha text and the time it was generated: getImageInput
	 * writes them, and loginInfo reads them and removes them after a match.
	 */
	public static final String VALIDATE_CODE_KEY="_.com.sunrise.VALIDATE_CODE";
	public static final String VALIDATE_CODE_TIME_KEY="_.com.sunrise.VALIDATE_CODE_TIME";
	private String loginName;
	private String password;
	private String validateCode;
	private JsonObject result;
	private String remessage;
	private LoginUser user;
	private String role;
	private String terminal;
	/**
	 * One service per action object, used both for the credential lookup and for rendering the
	 * captcha image.
	 */
	private UserLogService userLogService = new UserLogService();
	
	public UserLogAction() throws Exception {
		super();
	}

	@Override
	protected String defaultAction() throws Exception {
		return null;
	}



	public JsonObject loginInfo() throws Exception{
				String _sysCode = "";
				if(!StringUtil.isNull(request.getParameter("_sysCode"))){
					_sysCode = request.getParameter("_sysCode");
				}
				// The raw request values go to getLoginUserInfo along with the arguments, with
				// _terminal added only after the default below is applied.
				Map<String, Object> getLoginUserParams = new HashMap<String, Object>();
				this.loginName = request.getParameter("loginName");
				this.password = request.getParameter("password");
				this.validateCode = request.getParameter("validateCode");
				this.role = request.getParameter("role");
				this.terminal = request.getParameter("terminal");
				getLoginUserParams.put("_sysCode", _sysCode);
				getLoginUserParams.put("_loginName", loginName);
				getLoginUserParams.put("_password", password);
				getLoginUserParams.put("_validateCode", validateCode);
				getLoginUserParams.put("_role", role);
				// A blank terminal falls back to the policy default before it is used for captcha
				// validation, the login map and the user record.
				if(StringUtil.isNull(this.terminal))
					this.terminal=LoginUserSession.LoginTerminalPolicy.getDefault();
				getLoginUserParams.put("_terminal", terminal);
				
				log.debug(this.validateCode);
				String vCodeGen=(String) request.getSession().getAttribute(VALIDATE_CODE_KEY);
				Date codeTime=(Date) request.getSession().getAttribute(VALIDATE_CODE_TIME_KEY);
				String commValidateCode=FrameworkConfig.getInstance().getParam("common-validate-code","88888");
				log.debug(vCodeGen);
				boolean isLogin=false;
				// The flag is reset to false before any check, so a failed attempt clears an
				// earlier true value; only the success branch sets it true again.
				request.getSession().setAttribute("isLogin", isLogin);
				result=new JsonObject();
				Map<String,String> resultParam=new HashMap<String, String>();
				// Timeout in minutes from config; the default 0 turns the age check off, and a
				// non-numeric value makes Integer.valueOf throw NumberFormatException.
				int timeOut=Integer.valueOf(FrameworkConfig.getInstance().getParam("login-validate-code-timeout","0"));
				// The age check runs only when the timeout is positive, a generation time is
				// stored, and the entered code differs from the configured common code.
				if(timeOut>0&&codeTime!=null&&(!commValidateCode.equals(this.validateCode))){//当输入的验证码不是通用验证码时检查超时
						Calendar codeTimeCal=Calendar.getInstance();
						codeTimeCal.setTime(codeTime);
						Calendar currTimeCal=Calendar.getInstance();
						currTimeCal.setTime(new Date());
						// Whole minutes, truncated: with a timeout of 5, a code made 5 min 59 s
						// ago gives 5 and passes, while at 6 min it gives 6 and fails with 2013.
						int codeSurviveTime=(int)((currTimeCal.getTimeInMillis()-codeTimeCal.getTimeInMillis())/(60*1000));//验证码存活时间（分钟）
						if(codeSurviveTime>timeOut){
							result.setHeader(new Header(2013,"登录失败", false));
							resultParam.put("content","验证码超时失效，请重新获取新的验证码");
							resultParam.put("url", "");
							result.setBody(resultParam);
							remessage="验证码超时失效，请重新获取新的验证码";
							return result;
						}
				}
				// After a match both attributes are removed, so later attempts in this session
				// find no stored code until getImageInput runs again; a mismatch leaves them for a
				// retry.
				if(LoginUserSession.validateCaptcha(terminal,this.validateCode,vCodeGen)){
					request.getSession().removeAttribute(VALIDATE_CODE_KEY);
					request.getSession().removeAttribute(VALIDATE_CODE_TIME_KEY);
					//判断用户名和密码是否合法
					user = userLogService.getLoginUserInfo(this.loginName, MD5Encryptor.encrypt(this.password), role,getLoginUserParams);
					if(user!=null){
						String user_ip=request.getRemoteAddr();//获取另一端的计算机
						// The IP rule decides both whether login is allowed and the redirect URL
						// returned on success.
						IPRuleCheckResult ipCheckResult = IPRuleHelper.checkIP(user_ip);
						isLogin =  ipCheckResult.isLoginAllow();
						if(isLogin){	
							user.setLoginTerminal(terminal);
							user.setLoginIp(user_ip);
							user.setLoginTime(new Date());
							// A return of 0 means success; 2014, 2010 and 2015 get specific
							// messages, and any other code falls through to the last branch.
							int loginCode=LoginUserSession.userLogin(user);
							if(loginCode==0){
								request.getSession().setAttribute("isLogin", isLogin);
								result.setHeader(new Header(0,"登录成功", false));
								resultParam.put("content", "用户成功登录系统");
								resultParam.put("url",ipCheckResult.getRedirectUrl());
								result.setBody(resultParam);
								remessage="success";
							}
							else if(loginCode==2014){//防止重复登录
								result.setHeader(new Header(loginCode,"登录失败", false));
								resultParam.put("content","用户 ["+loginName+"] 已经在别处登录，无法登录。");
								result.setBody(resultParam);
								remessage="用户已经在别处登录，无法登录";
							}
							else if(loginCode==2010){//无效用户
								result.setHeader(new Header(loginCode,"登录失败", false));
								resultParam.put("content","您使用了无效的用户 ["+loginName+"] ，无法登录。");
								result.setBody(resultParam);
								remessage="用户无效，无法登录";
							}
							else if(loginCode==2015){
								result.setHeader(new Header(loginCode,"登录失败", false));
								resultParam.put("content", "用户 ["+loginName+"] 不能在该终端登录。");
								result.setBody(resultParam);
								remessage="不能在该终端登录";
							}
							else{
								// An unrecognised code is still put in the header, so the caller
								// sees the value userLogin returned, with an empty title.
								result.setHeader(new Header(loginCode,"", false));
								resultParam.put("content", "自定义的登录结果码");
								result.setBody(resultParam);
								remessage="unknown";
							}
						}else{
							result.setHeader(new Header(2009,"登录失败", false));
							resultParam.put("content","你的IP被限制访问.");
							resultParam.put("url","");
							result.setBody(resultParam);
							remessage="你的IP被限制访问.";
							log.debug("----------IP校验失败");
						}
						// Every branch reached after a user was found returns here.
						return result;
					}else{//登录失败，用户名或者密码错误
						result.setHeader(new Header(2010,"登录失败", false));
						resultParam.put("content","用户名或密码有错误,请重新输入");
						resultParam.put("url", "");
						result.setBody(resultParam);
						remessage="用户名或密码有错误,请重新输入";
						log.debug("----------登录失败");
						return result;
					}
				}else{
					result.setHeader(new Header(2012,"登录失败", false));
					resultParam.put("content","验证码不正确,请重新填写验证码。");
					resultParam.put("url","");
					result.setBody(resultParam);
					remessage="验证码不正确,请重新填写验证码。";
					return result;
				}
	}
	
	public JsonObject logout() throws Exception{
		// Login state is cleared through LoginUserSession before the reply is built; the reply
		// body is a plain string rather than a map.
		LoginUserSession.userLogout(request.getSession());
		result=new JsonObject();
		this.result.setHeader(new Header(2013,"注销成功", false));
		this.result.setBody("用户注销系统成功");
		return result;
	}
	
	public JsonObject getSessionMap() throws Exception{
		// Exposes the session map kept by SessionListener under header code 0.
		return new JsonObject(new Header(0,""), SessionListener.getSessionMap());
	}
	
	public String getValidateImage(){
		// The "image" result is expected to read its stream from getImageInput.
		return "image";
	}
	
	public InputStream getImageInput() throws Exception{
		// The new code and time overwrite any earlier ones, so only the most recently generated
		// image's code can match.
		String code= StringUtil.generateRandomString(new int[]{StringUtil.RANDOM_UPPER_LETTER},4);
		request.getSession().setAttribute(VALIDATE_CODE_KEY, code);
		request.getSession().setAttribute(VALIDATE_CODE_TIME_KEY,new Date());
		byte[] imgData=userLogService.generateValidateCodeImage(code);
		ByteArrayInputStream in=new ByteArrayInputStream(imgData);
		return in;
	}

	public String getLoginUser() throws IOException {
		PrintWriter out=response.getWriter();
		// userIds is a JSON array of strings; when parsing gives null the array is empty and the
		// output is "[]", and a non-numeric entry makes Long.valueOf throw.
		List<String> userIdList=JSONObject.parseArray(request.getParameter("userIds"),String.class);
		String[] userIdStrArr=userIdList==null?new String[0]:userIdList.toArray(new String[]{});
		Long[] userIds=new Long[userIdStrArr.length];
		for(int i=0;i<userIdStrArr.length;i++){
			userIds[i]=Long.valueOf(userIdStrArr[i]);
		}
		Map<Long,List<LoginUser>> loginUserResult=LoginUserSession.getLoginUser(userIds);
		StringBuffer result=new StringBuffer();
		result.append("[");
		List<LoginUser> loginUserList;
		// Counts objects already written so a comma goes before each one except the first.
		int flag=0;
		// Output follows request order, and ids with no sessions are left out; for example, ids
		// [1,2] where user 1 has two sessions and user 2 has none give two objects, both for user
		// 1.
		for(Long userId:userIds){
			loginUserList=loginUserResult.get(userId);
			if(loginUserList!=null){
				for(LoginUser loginUser:loginUserList){
					if(flag>0)
						result.append(",");
					result.append("{");
					result.append("\"userId\":\""+loginUser.getId()+"\",");
					result.append("\"login\":\"true\",");
					result.append("\"terminal\":\""+loginUser.getLoginTerminal()+"\"");
					result.append("}");
					flag++;
				}
			}
		}
		result.append("]");
		out.print(result.toString());
		// Returns null rather than a result name because the body has already been printed to the
		// response.
		return null;
	}
	
	
	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getValidateCode() {
		return validateCode;
	}

	public void setValidateCode(String validateCode) {
		this.validateCode = validateCode;
	}

	public JsonObject getResult() {
		return result;
	}

	public void setResult(JsonObject result) {
		this.result = result;
	}

	public String getRemessage() {
		return remessage;
	}

	public void setRemessage(String remessage) {
		this.remessage = remessage;
	}


	public LoginUser getUser() {
		return user;
	}

	protected void setUser(LoginUser user) {
		this.user = user;
	}
	
	
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		// Null becomes an empty string here, but loginInfo assigns the role field directly and so
		// bypasses this.
		if(role==null)
			role="";
		this.role = role;
	}

	public static void main(String[] args) throws Exception{
		UserLogAction userlog=new UserLogAction();
		userlog.log.debug(null);
		System.out.println("------");
	}

}
