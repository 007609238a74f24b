/*
 * Replacement for the org.patchca captcha library (no copy of the original package could be found on
 * Maven Central). A thin layer over its fork com.github.bingoohuang:patchca, which is on the classpath
 * and keeps the same classes under com.github.bingoohuang.patchca; only the members the project
 * uses. This one: the source of the text drawn in the image. In org.patchca it hands back
 * the plain word, where the fork hands back a WordBean (word, answer, tips).
 */
package org.patchca.word;

public interface WordFactory {

	/**
	 * @return the text to draw in the next captcha
	 */
	String getNextWord();
}
