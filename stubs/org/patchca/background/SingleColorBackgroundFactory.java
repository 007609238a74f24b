/*
 * Replacement for the org.patchca captcha library (no copy of the original package could be found on
 * Maven Central). A thin layer over its fork com.github.bingoohuang:patchca, which is on the classpath
 * and keeps the same classes under com.github.bingoohuang.patchca; only the members the project
 * uses. This one: a background of one plain colour.
 */
package org.patchca.background;

import java.awt.Color;

public class SingleColorBackgroundFactory extends com.github.bingoohuang.patchca.background.SingleColorBackgroundFactory {

	public SingleColorBackgroundFactory(Color color) {
		super(color);
	}
}
