/*
 * Checked BPM exception whose message is a deployment id; construction logs an error with that id
 * formatted into the template.
 */
package com.renletro.bpm.exception;

import java.text.MessageFormat;

public class DeploymentUndefinedException extends BpmException {

  private static final long serialVersionUID = 1L;

  private String message = "[流程删除失败:找不到已定义流程]流程定义ID:{0}";

  public DeploymentUndefinedException(String deploymentID) {
    super(deploymentID);
    // Instance field initializers run after super(), so the template is already set here.
    log.error(MessageFormat.format(this.message, deploymentID));
  }

}
