/*
 * Decides whether a client IP may log in, and whether it needs an SMS check, by matching it
 * against IP rules held in static fields. loadIPRules fills ipRules, the default policy login_flag
 * and the default redirect url from the database. checkIP loads them on first use, then asks
 * getRule for the first rule the address hits. getRule tries each rule in list order, either as a
 * segment pattern (type 1) or as a from/to range (type 0), and falls back to a default rule or
 * null. checkSmsLimit reuses getRule but never loads rules itself, so it relies on an earlier
 * checkIP or loadIPRules call.
 */
package com.renletro.service.security;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.service.security.entity.IPRuleCheckResult;
import com.renletro.service.security.entity.SysPIPRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 描述：IP校验工具类
 */
public class IPRuleHelper {
	private static Log log = LogFactory.getLog(IPRuleHelper.class);
	/**
	 * Rules are kept in query order, and getRule returns the first one that matches, so list order
	 * sets precedence between overlapping rules.
	 */
	private static List<SysPIPRule> ipRules = new ArrayList<SysPIPRule>();  //IP规则集合

	/**
	 * Used only when no rule matches. A value of 0 makes getRule return an allow rule carrying
	 * url; any other value makes it return null, which checkIP turns into a denial.
	 */
	private static long login_flag = 0;     //缺省的IP策略，0-白名单，1-黑名单，2-发送短信
	private static String url = "";         //缺省的重定向路径

    /**
     * Set only after a fully successful load, so a failed load is retried on the next checkIP
     * call.
     */
    private static boolean ruleInit = false;  //标识IP规则是否已经初始化，只有在第一次执行的时候才会去加载IP规则
    
    /**
     * 功能描述：	校验ip权限
     * @param ip 用户访问IP
     * @return IPRuleCheckResult
     * @throws Exception
     */
    public static IPRuleCheckResult checkIP(String ip) throws Exception{
    	log.debug("----------开始IP校验,IP地址为:"+ip);

    	//重新注入IP规则
        if(!ruleInit){
            loadIPRules();
        }

        IPRuleCheckResult result = new IPRuleCheckResult();

        if(ip.equals("127.0.0.1")){ 
            //本地访问，默认不校验IP
            result.setLoginAllow(true);
            result.setRedirectUrl("");
        }else{
            //得到某IP命中的规则
            SysPIPRule rule = getRule(ip);
            // A null rule means nothing matched and the default policy was not 0, so login is
            // denied and no redirect url is set.
            if(rule != null){
                // Flags 0 and 2 allow login, and flag 2 additionally triggers the SMS check in
                // checkSmsLimit; any other flag denies. The rule's redirect url is passed on
                // either way.
                if(rule.getLogin_flag() == 0 || rule.getLogin_flag() == 2){
                    result.setLoginAllow(true);
                } else
                    result.setLoginAllow(false);

                result.setRedirectUrl(rule.getRedirect_url());
            } else
                result.setLoginAllow(false);
        }

        return result;
    }

    /**
     * 功能描述：	验证ip是否需要短信
     * @param ip
     * @return
     * @throws Exception
     */
    public static boolean checkSmsLimit(String ip) throws Exception{
        log.debug("----------校验访问IP是否需要短信校验,ip:"+ip);
        // Loopback never needs SMS. Otherwise only a matched rule with flag 2 does; the default
        // rule built by getRule has flag 0, so it never does.
        if(ip.equals("127.0.0.1")) return false;

        SysPIPRule rule = getRule(ip);
        if(rule != null){
            return rule.getLogin_flag() == 2;
        } else return false;
    }

    /**
     * 功能描述：	通过IP地址判断是否在规则里面
     * @param ip IP地址
     * @return Beans
     */
	private static synchronized SysPIPRule getRule(String ip){
		SysPIPRule rule = null;
		// With no rules loaded, every address gets an allow rule with an empty redirect, whatever
		// login_flag holds.
		if(ipRules.size() == 0 ){
			rule = new SysPIPRule();
			rule.setLogin_flag(0);
			rule.setRedirect_url("");
		}
		else{
			String[] ipStr = ip.split("\\.");
			// The update clause resets rule to null after each unmatched rule, but a break skips
			// it. After the loop, rule is therefore the matched rule, or null if none matched.
			for (Iterator<SysPIPRule> i = ipRules.iterator(); i.hasNext(); rule = null) {
				rule = i.next();
				boolean isPass = false;
				 //其中一种类型的IP规则
				if (rule.getType() == 1) { //按规则匹配
					String[] pattern = rule.getFrom_ip().split("\\.");
					//遍历IP每位，看是否匹配
					for (int j = 0; j < pattern.length; j++) {
						if (pattern[j].equals("*")) //如果是*，在此处认为是通过校验
							isPass = true;
						else if (pattern[j].contains("?")){ //如果包括通配符，先将通配符替换为正则表达式，然后在匹配
							// "1??" becomes "1[0-9][0-9]", which must match the whole segment.
							pattern[j] = pattern[j].replaceAll("\\?", "[0-9]");
							Pattern p = Pattern.compile(pattern[j]);
							Matcher m = p.matcher(ipStr[j]);
							if (m.matches()){
								isPass = true;
							} else{
								isPass = false;
								break;
							}
						} else if (pattern[j].equals(ipStr[j])){  //正常验证，相同则通过，否则不通过
							isPass = true;
						} else {
							isPass = false;
							break;
						}
					}
					//如果是匹配类型，则终止循环
					if (isPass)
						break;
				} else if (rule.getType() == 0){ //第二种类型的IP规则
					
					// An empty bound becomes *.*.*.*, and the change is written into the cached
					// rule, so it stays for later lookups.
					if(StringUtil.isNull(rule.getFrom_ip()))
						rule.setFrom_ip("*.*.*.*");
					if(StringUtil.isNull(rule.getTo_ip()))
						rule.setTo_ip("*.*.*.*");
					//拆分起始IP和终止IP
					String[] FromIpPattern = rule.getFrom_ip().split("\\.");  
					String[] ToIpPattern = rule.getTo_ip().split("\\.");
					boolean aboveFrom=false;
					boolean belowTo=false;
					// Each address segment is checked against the from and to segment at the same
					// position. A segment that lies strictly inside the range can end the loop
					// early with a pass, because later segments no longer matter.
					for (int j = 0; j < ipStr.length; j++) { //依次遍历每一位IP规则
						if (FromIpPattern[j].equals("*")){ //如果起始IP为*
							if (ToIpPattern[j].equals("*")){ //如果终止规则也是*
								isPass = true;	
							}
							else if (ToIpPattern[j].contains("?")) { //如果到IP包含通配符
								// A '?' bound is compared by digit count first: a longer bound
								// passes and a shorter one fails. At equal length, the first
								// differing non-'?' digit decides, e.g. "2??" against "199" passes because 1
								// < 2.
								if(ToIpPattern[j].length()> ipStr[j].length()){
									isPass = true;
									break;
								} else if(ToIpPattern[j].length() < ipStr[j].length()){
									isPass = false;
									break;
								} else{
									for(int k=0;k<ToIpPattern[j].length();k++){
										char ch = ToIpPattern[j].charAt(k); //终止IP
										char _ch = ipStr[j].charAt(k);   //实际访问IP
										if(ch == '?'){ //如果终止IP为?，则通过
											isPass = true;
											continue;
										} else{ //如果是个普通IP，则校验实际访问IP是否小于终止IP，如果小于则通过，否则不通过
											int testEnd = Integer.parseInt(ch+"");
											int testCurr = Integer.parseInt(_ch+"");
											if(testCurr == testEnd){
												isPass = true;
												continue;
											}
											if(testCurr < testEnd)
												isPass = true;
											else
												isPass = false;
											break;
										}
									}
									if(!isPass)
										break;
								}
							}
							else {
								int testEnd = Integer.valueOf(ToIpPattern[j]);  //终止规则
								int testCurr = Integer.valueOf(ipStr[j]);  //实际IP
								if (testEnd == testCurr) { //相等则通过
									isPass = true;
								} else {
									if(testCurr < testEnd){ //小于到IP规则则通过
										isPass = true;
										break;
									} else { //不通过
										isPass = false; 
										break;
									}
								}
							}
						}
						else if (FromIpPattern[j].contains("?")) { //起始规则中包含?
							if(ToIpPattern[j].equals("*")){ //如果到IP为*
								// With a '?' lower bound and no upper bound, a segment with more
								// digits than the bound passes and one with fewer fails. At equal
								// length, the first fixed digit that differs decides. Example: 1??
								// against 150 passes, and 2?? against 150 fails.
								if(FromIpPattern[j].length() > ipStr[j].length()){ //如果起始规则的长度大于实际IP，不通过
									isPass = false;
									break;
								}else if(FromIpPattern[j].length() < ipStr[j].length()){ //如果小于通过
									isPass = true;
									break;
								} else{ //一位数一位数的校验，如果实际IP大于，则通过
									for(int k=0;k<FromIpPattern[j].length();k++){
										char ch = FromIpPattern[j].charAt(k);
										char _ch = ipStr[j].charAt(k);
										if(ch == '?'){
											isPass = true;
											continue;
										} else{
											int testBegin = Integer.parseInt(ch+"");
											int testCurr = Integer.parseInt(_ch+"");
											if(testCurr == testBegin){
												isPass = true;
												continue;
											}
											if(testCurr > testBegin)
												isPass = true;
											else
												isPass = false;
											break;
										}
									}
									if(!isPass)
										break;
								}
							} else if(ToIpPattern[j].contains("?")){
								// When both bounds hold '?', the segment passes outright if it has
								// more digits than the lower bound and fewer than the upper. It
								// fails outright if it is longer than the upper bound or shorter
								// than the lower.
								if(ToIpPattern[j].length() > ipStr[j].length() && FromIpPattern[j].length()<ipStr[j].length()){ 
									isPass=true; //如果终止规则长于实际IP且起始规则短于实际IP，通过
									break;
								} else if(ToIpPattern[j].length() < ipStr[j].length() || FromIpPattern[j].length()>ipStr[j].length()){
									isPass=false; //终止规则短于实际IP，起始规则长于实际IP，不过
									break;
								} else{
									// Otherwise digits are walked left to right. A digit equal to
									// a fixed bound digit moves on, and the first digit that
									// differs from a fixed bound decides by which side of that
									// bound it falls.
									for(int k=0;k<FromIpPattern[j].length();k++){
										char ch = FromIpPattern[j].charAt(k);
										char t_ch = ToIpPattern[j].charAt(k);
										char _ch = ipStr[j].charAt(k);
										int testCurr = Integer.parseInt(_ch+"");
										if(ch == '?'){ 
											if(t_ch == '?'){
												isPass = true;
												continue;
											}else {
												int testEnd = Integer.parseInt(t_ch+"");
												if(testCurr == testEnd){
													isPass = true;
													continue;
												}
												if(testEnd > testCurr)
													isPass = true;
												else
													isPass = false;
												break;
											}
										} else{ 
											if(t_ch == '?'){
												int testBegin = Integer.parseInt(ch+"");
												if(testCurr == testBegin){
													isPass = true;
													continue;
												}
												if(testBegin < testCurr)
													isPass = true;
												else
													isPass = false;
												break;
											} else{
												int testBegin = Integer.parseInt(ch+"");
												int testEnd = Integer.parseInt(t_ch+"");
												if(testCurr == testBegin || testCurr == testEnd){
													isPass = true;
													continue;
												}
												if(testBegin < testCurr && testCurr < testEnd)
													isPass = true;
												else
													isPass = false;
												break;
											}
										}
									}
									if(!isPass)
										break;
								}
							}else {
								// Each '?' in the lower bound counts as 0, so 1?? means at least
								// 100.
								int testBegin = Integer.valueOf(FromIpPattern[j].replace('?', '0'));
								int curr = Integer.valueOf(ipStr[j]);				
								if (curr >= testBegin) { //不小于起始规则
									isPass = true;
								} else { //如果小于起始则不通过
									isPass = false;
									break;
								}
								
								// The '?' upper bound is compared by digit count first, then by
								// the first fixed digit, which must be strictly greater than the
								// segment's digit at that place; an equal digit fails here.
								if(ToIpPattern[j].contains("?")){ 
									if(ToIpPattern[j].length()>ipStr[j].length()){
										isPass=true;
										break;
									} else if(ToIpPattern[j].length()<ipStr[j].length()){
										isPass=false;
										break;
									} else{
										for(int k=0;k<ToIpPattern[j].length();k++){
											char ch = FromIpPattern[j].charAt(k);
											char t_ch = ToIpPattern[j].charAt(k);
											char _ch = ipStr[j].charAt(k);
											if(t_ch == '?'){
												isPass = true;
												continue;
											} else{
												int testEnd = Integer.parseInt(t_ch+"");
												int testCurr = Integer.parseInt(_ch+"");
												if(testCurr < testEnd)	
													isPass = true;
												else 
													isPass = false;
												break;
											}
										}
										if(!isPass)
											break;
									}
								} else{
									// A segment equal to a numeric upper bound moves on; one below
									// it passes the address without checking later segments.
									int testEnd = Integer.valueOf(ToIpPattern[j]);
									if (curr == testEnd) { //相等到终止规则则通过	
										isPass = true;
									} else if (curr < testEnd) { //小于到终止规则也通过
										isPass = true;
										break;
									} else { //大于不通过
										isPass = false;
										break;
									}
								}
							}
						}
						else {
							// aboveFrom and belowTo record that a segment lay strictly above the
							// lower or below the upper bound, so that bound no longer limits the
							// remaining segments.
							int testBegin = Integer.valueOf(FromIpPattern[j]);
							int curr = Integer.valueOf(ipStr[j]);		
							if (aboveFrom || curr == testBegin) { //等于，通过，但还要校验到IP，所以需要标记一下
								isPass = true;
							} else {
								if (curr > testBegin) { //在下一个规则中校验
									isPass = true;
									aboveFrom=true;
								} else {
									isPass = false;  //小于不通过
									break;
								}
							}
							if(!belowTo && ToIpPattern[j].contains("?")){ //校验到IP
								if(ToIpPattern[j].length()>ipStr[j].length()){ //长则通过
									isPass=true;
									belowTo=true;
								} else if(ToIpPattern[j].length()<ipStr[j].length()){//短则不通过
									isPass=false;
									break;
								} else{
									for(int k=0;k<ToIpPattern[j].length();k++){
										char ch = FromIpPattern[j].charAt(k);
										char t_ch = ToIpPattern[j].charAt(k);
										char _ch = ipStr[j].charAt(k);
										if(t_ch == '?'){
											isPass = true;
											continue;
										} else{
											int testEnd = Integer.parseInt(t_ch+"");
											int testCurr = Integer.parseInt(_ch+"");
											if(testCurr == testEnd){
												isPass = true;
												continue;
											}
											if(testCurr < testEnd){
												isPass = true;
												belowTo = true;
											}
											else 
												isPass = false;
											break;
										}
									}
									if(!isPass)
										break;
								}
							}
							else if (!belowTo && !ToIpPattern[j].equals("*")){ //终止规则为*时不再校验到IP
								int testEnd = Integer.valueOf(ToIpPattern[j]);
								if (curr == testEnd) //相等通过，还要校验下一位
									isPass = true;
								else if (curr < testEnd) { //小于，但是还没有对到IP，所以需要标记
									isPass = true;
									belowTo = true;
								} else {
									isPass = false;
									break;
								}
							}
							if(aboveFrom && belowTo)
								break;
						}
						// One failing segment rejects this rule, and the outer loop then tries the
						// next rule.
						if (!isPass)  //只要一位不同，就跳出
							break;
					}
				}
				// Rules whose type is neither 0 nor 1 leave isPass false and are skipped.
				if (isPass) //如果匹配，则跳出循环
					break;
			}

			// No rule matched. Under default policy 0 the caller gets an allow rule carrying the
			// configured redirect url; otherwise rule stays null.
			if(rule == null && login_flag == 0){
				rule = new SysPIPRule();
				rule.setLogin_flag(0);
				rule.setRedirect_url(url);
			}
		}

		return rule;
	}

	/**
	 * 功能描述：	加载IP规则
	 */
	public synchronized static void loadIPRules() {
		try{
			// All three queries run before the cached list is touched, so a failure in any of them
			// leaves the previous rule list and ruleInit unchanged.
			List<SysPIPRule> rules = CommonQueryHelper.executeResQuery("/com/renletro/service/security/Q_IP_RULES.xml", "Q_IP_RULES_INFO",null,
					QueryContext.create(),
					new BeanListHandler<SysPIPRule>(SysPIPRule.class));
			Long tflag = QueryRunner.queryResultSet("select value from sys_pa_parameter where code = 'login_flag'",QueryRunner.LONG_RESULT_HANDLER);
			// Missing parameters keep the values already held, which start as flag 0.
			if(tflag != null) {
				login_flag= tflag;
			}
			String turl = QueryRunner.queryResultSet("select value from sys_pa_parameter where code = 'redirect_url'",QueryRunner.STRING_RESULT_HANDLER);
			if(!StringUtil.isNull(turl)){
				url = turl;
			}

			// Clear and refill happen while holding the class lock that getRule also takes, so a
			// lookup sees either the old list or the new one, never a half-filled one.
			ipRules.clear();
			ipRules.addAll(rules);
			
			rules = null;
            ruleInit = true;
		} catch(Exception ex){
			log.error("装载IP规则失败",ex);
		}
	}

	//测试入口
	public static void main(String [] args) throws Exception{
		// Manual test entry: loads the rules, then runs the SMS check for one sample address.
		IPRuleHelper.loadIPRules();
        IPRuleHelper.checkSmsLimit("203.0.113.1");
	}
}
