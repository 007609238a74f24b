/*
 * Draws captcha images for a given code and loads a login user together with the user's groups.
 * The constructor sets up one ConfigurableCaptchaService whose word factory reads the code from a
 * ThreadLocal, so generateValidateCodeImage sets that value just before asking for the image, and
 * the code drawn is the one the calling thread supplied. getLoginUserInfo runs two named queries,
 * first switching the database profile when "_sysCode" differs from the formal system code, and
 * resets the profile afterwards.
 */
package com.renletro.service.security;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.LoginUser;
import com.renletro.service.security.entity.SysPUserGroup;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.patchca.background.SingleColorBackgroundFactory;
import org.patchca.color.SingleColorFactory;
import org.patchca.filter.predefined.WobbleRippleFilterFactory;
import org.patchca.font.RandomFontFactory;
import org.patchca.service.ConfigurableCaptchaService;
import org.patchca.word.WordFactory;

public class UserLogService
{
	private ConfigurableCaptchaService captchaService = new ConfigurableCaptchaService();

	/**
	 * Carries the code from generateValidateCodeImage to the word factory on the same thread.
	 */
	private ThreadLocal<String> captchaLocal = new ThreadLocal<String>();

	private QueryContext ctx;

	public UserLogService() throws Exception
	{
		captchaService.setBackgroundFactory(new SingleColorBackgroundFactory(
				Color.WHITE));

		captchaService.setColorFactory(new SingleColorFactory(Color.BLUE));

		captchaService.setFilterFactory(new WobbleRippleFilterFactory());

		// Images are 90 by 25 pixels.
		captchaService.setWidth(90);

		captchaService.setHeight(25);

		captchaService
				.setFontFactory(new RandomFontFactory(20, new String[]
				{ "Thoma", "Serif" }));

		captchaService.setWordFactory(new WordFactory()
		{
			public String getNextWord()
			{
				return captchaLocal.get();
			}
		});

		ctx = QueryContext.create();
	}

	public byte[] generateValidateCodeImage(String code) throws Exception
	{
		// Must come before getCaptcha, otherwise the word factory returns whatever this thread set
		// last, or null.
		captchaLocal.set(code);

		BufferedImage img = captchaService.getCaptcha().getImage();

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ImageIO.write(img, "png", out);

		return out.toByteArray();
	}

	public LoginUser getLoginUserInfo(String loginName, String password,
			String role, Map<String, Object> getLoginUserParams)
			throws Exception
	{
		Map param = new HashMap(getLoginUserParams);//这里new 一个新的map，目的是对getLoginUserParams这个参数隔离，不要set值
		// These keys overwrite any entries of the same name copied from the caller's map.
		param.put("loginName", loginName);
		param.put("password",password);
		param.put("role",role);
		
		// Requires a "_sysCode" entry, because a missing one makes this equals call throw
		// NullPointerException.
		if(!getLoginUserParams.get("_sysCode").equals(ApplicationManager.getFormalSystemCode()))
		{
			DBManager.setProfile(getLoginUserParams.get("_sysCode"));
		}						
		LoginUser user = null;
		try
		{
		user = (LoginUser) CommonQueryHelper.executeQuery(
				"service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml",
				"Q_LOGIN_USER_INFO",param,ctx);

		if (user != null)
		{
			// The map is cleared and reused, so the group query receives only user_id.
			param.clear();
			param.put("user_id", user.getId());
			@SuppressWarnings("unchecked")
			List<SysPUserGroup>userGroups=(List<SysPUserGroup>)CommonQueryHelper.executeQuery("service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml",
					"Q_USER_GROUP_LIST",param, ctx, new BeanListHandler(SysPUserGroup.class));
				// A null group list leaves the user's groups unset.
				if(userGroups!=null){
					user.setUserGroups(userGroups.toArray(new SysPUserGroup[userGroups.size()]));
				}
		}
		}
		finally
		{
		// Resets the profile whether or not the queries succeed, so a profile selected above does
		// not stay set after this call.
		DBManager.setProfile(null);
		}
		return user;
	}
}
