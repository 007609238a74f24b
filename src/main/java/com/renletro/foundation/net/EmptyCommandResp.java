/*
 * A response with no content: type -1, command -99, an empty body, and any body passed in is
 * ignored.
 */
package com.renletro.foundation.net;

public class EmptyCommandResp
  extends CommandResp
{
  public byte getType()
  {
    return -1;
  }
  
  public int getCommand()
  {
    return -99;
  }
  
  public void resolveBody(byte[] body) {}
  
  public byte[] getBody()
  {
    return new byte[0];
  }
}
