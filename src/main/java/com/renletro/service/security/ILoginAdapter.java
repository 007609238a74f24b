/*
 * One-method contract that resolves the logged-in user from the current HTTP session and request.
 */
package com.renletro.service.security;

import com.renletro.framework.core.LoginUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 登陆适配器， 该类用于处理在登陆和改变密码时，对于密码字段的加密和处理逻辑。
 * 设计该类的原因是由于登陆认证并不一定就基于数据库中存储的用户表（如果基于第三方的LDAP，或者微软的Active Directory，密码验证则不能基于GPaas用户表）
 * 所以，作为登陆的进入点，用户表的查询、密码字段内容的校验，都应当交给适配器进行信息设置
 */
public interface ILoginAdapter {
  
  /**
   * Implementations receive both the session and the request, so either can supply what builds the
   * LoginUser.
   */
  public LoginUser getLoginUser(HttpSession session, HttpServletRequest request);
}
