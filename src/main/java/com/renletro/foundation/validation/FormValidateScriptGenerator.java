/*
 * Both methods return an empty string whatever the arguments.
 */
package com.renletro.foundation.validation;

public class FormValidateScriptGenerator {
    public static String generateCommandScripts() {
        return "";
    }

    public static String generateFieldScript(String form, String field) {
        return "";
    }
}
