/*
 * A handler that turns a command of type T into a response.
 */
package com.renletro.foundation.net;

public abstract interface ICommandProcessor<T extends Command>
{
  public abstract CommandResp processCommand(T paramT)
    throws Exception;
}
