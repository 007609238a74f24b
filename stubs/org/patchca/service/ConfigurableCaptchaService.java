/*
 * Replacement for the org.patchca captcha library (no copy of the original package could be found on
 * Maven Central). A thin layer over its fork com.github.bingoohuang:patchca, which is on the classpath
 * and keeps the same classes under com.github.bingoohuang.patchca; only the members the project
 * uses. This one: the captcha service. It takes an org.patchca WordFactory and hands the
 * fork a WordFactory that draws that word and takes the same word as the answer.
 */
package org.patchca.service;

import com.github.bingoohuang.patchca.word.WordBean;
import org.patchca.word.WordFactory;

public class ConfigurableCaptchaService extends com.github.bingoohuang.patchca.custom.ConfigurableCaptchaService {

	public ConfigurableCaptchaService() {
		super();
	}

	/**
	 * Uses the given factory for the text of each captcha.
	 */
	public void setWordFactory(final WordFactory wordFactory) {
		super.setWordFactory(new com.github.bingoohuang.patchca.word.WordFactory() {
			public WordBean getNextWord() {
				String word = wordFactory.getNextWord();
				return new WordBean(word, word, "");
			}

			public String[] getSupportedFontFamilies() {
				return null;
			}
		});
	}
}
