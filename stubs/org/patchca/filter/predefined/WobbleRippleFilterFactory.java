/*
 * Replacement for the org.patchca captcha library (no copy of the original package could be found on
 * Maven Central). A thin layer over its fork com.github.bingoohuang:patchca, which is on the classpath
 * and keeps the same classes under com.github.bingoohuang.patchca; only the members the project
 * uses. This one: the wobble-then-ripple distortion filter.
 */
package org.patchca.filter.predefined;

public class WobbleRippleFilterFactory extends com.github.bingoohuang.patchca.filter.predefined.WobbleRippleFilterFactory {

	public WobbleRippleFilterFactory() {
		super();
	}
}
