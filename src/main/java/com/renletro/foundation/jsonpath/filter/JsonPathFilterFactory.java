/*
 * Turns one path fragment into the filter that handles it. Each filter class's pattern is tested
 * in a fixed order, and the first pattern that matches the whole fragment wins.
 */
package com.renletro.foundation.jsonpath.filter;

public class JsonPathFilterFactory {

    public static JsonPathFilterBase createFilter(final String pathFragment) {
        // Order decides the result when a fragment fits several patterns, so moving a check can
        // change which filter handles that fragment.
        if (RootFilter.PATTERN.matcher(pathFragment).matches()) {
            return new RootFilter();
        }
        if (ListIndexFilter.PATTERN.matcher(pathFragment).matches()) {
            return new ListIndexFilter(pathFragment);
        }
        if (ListFrontFilter.PATTERN.matcher(pathFragment).matches()) {
            return new ListFrontFilter(pathFragment);
        }
        if (ListWildcardFilter.PATTERN.matcher(pathFragment).matches()) {
            return new ListWildcardFilter();
        }
        if (ListTailFilter.PATTERN.matcher(pathFragment).matches()) {
            return new ListTailFilter(pathFragment);
        }
        if (ListPropertyFilter.PATTERN.matcher(pathFragment).matches()) {
            return new ListPropertyFilter(pathFragment);
        }
        if (ListEvalFilter.PATTERN.matcher(pathFragment).matches()) {
            return new ListEvalFilter(pathFragment);
        }
        if (TraverseFilter.PATTERN.matcher(pathFragment).matches()) {
            return new TraverseFilter();
        }
        if (WildcardPropertyFilter.PATTERN.matcher(pathFragment).matches()) {
            return new WildcardPropertyFilter();
        }
        if (PropertyFilter.PATTERN.matcher(pathFragment).matches()) {
            return new PropertyFilter(pathFragment);
        }
        // No pattern matched, so callers get null and must check for it before calling apply.
        return null;
    }

}
