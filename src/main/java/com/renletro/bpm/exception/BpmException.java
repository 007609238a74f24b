/*
 * Checked base exception for BPM errors, with a shared commons-logging logger that subclasses use
 * to log on construction.
 */
package com.renletro.bpm.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BpmException extends Exception {

  private static final long serialVersionUID = 1L;

  protected static Log log = LogFactory.getLog(BpmException.class);

  public BpmException(String message) {
    super(message);
  }

  public BpmException(Throwable e) {
    super(e);
  }

}
