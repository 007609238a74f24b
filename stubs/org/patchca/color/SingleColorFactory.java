/*
 * Replacement for the org.patchca captcha library (no copy of the original package could be found on
 * Maven Central). A thin layer over its fork com.github.bingoohuang:patchca, which is on the classpath
 * and keeps the same classes under com.github.bingoohuang.patchca; only the members the project
 * uses. This one: draws every character in one colour.
 */
package org.patchca.color;

import java.awt.Color;

public class SingleColorFactory extends com.github.bingoohuang.patchca.color.SingleColorFactory {

	public SingleColorFactory(Color color) {
		super(color);
	}
}
