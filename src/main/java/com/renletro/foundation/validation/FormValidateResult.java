/*
 * Collects validation error messages in the order they are added.
 */
package com.renletro.foundation.validation;

import java.util.ArrayList;
import java.util.List;

public class FormValidateResult {
    private List<String> errorMessage = new ArrayList<String>();

    public void addErrorMessage(String msg) {
        errorMessage.add(msg);
    }

    /**
     * This is the same list instance, so changes made by a caller show up in this result.
     */
    public List<String> getErrorMessage() {
        return errorMessage;
    }
}
