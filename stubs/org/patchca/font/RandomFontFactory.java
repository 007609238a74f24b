/*
 * Replacement for the org.patchca captcha library (no copy of the original package could be found on
 * Maven Central). A thin layer over its fork com.github.bingoohuang:patchca, which is on the classpath
 * and keeps the same classes under com.github.bingoohuang.patchca; only the members the project
 * uses. This one: picks a random font of the given families and size.
 */
package org.patchca.font;

public class RandomFontFactory extends com.github.bingoohuang.patchca.font.RandomFontFactory {

	public RandomFontFactory(int size, String[] families) {
		super(size, families);
	}
}
