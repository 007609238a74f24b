/*
 * Base type for the replies that command processors return to CommandServer.
 */
package com.renletro.foundation.net;

public abstract class CommandResp extends Command{

}
