/*
 * Prints whether a raw ArrayList is a Collection, which is always true.
 */
package com.renletro.bpm.test;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionTest {

	public static void main(String[] args) throws Exception {
		System.out.println(new ArrayList() instanceof Collection);
	}
	
}
