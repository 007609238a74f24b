/*
 * Checked BPM exception that logs its message when constructed; the File argument is not stored.
 */
package com.renletro.bpm.exception;

import java.io.File;

public class DeploymentFileNotFoundException extends BpmException {

  private static final long serialVersionUID = 1L;

  public DeploymentFileNotFoundException(String message, File file) {
    super(message);
    log.error(message);
  }
}
