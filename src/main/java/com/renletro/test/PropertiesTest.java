/*
 * Constructs a Properties object and calls ResourceBundle.getBundle, which throws
 * MissingResourceException when no bundle matches.
 */
package com.renletro.test;

import java.util.Properties;
import java.util.ResourceBundle;

public class PropertiesTest {

	public static void main(String[] args) throws Exception{
		new Properties();
		ResourceBundle.getBundle("");
	}

}
