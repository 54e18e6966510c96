/*
 * Callback contract that hands a Server instance to newServer.
 */
package com.dormezo.zrdevbd.interfaces;

import com.dormezo.zrdevbd.model.Server;

public interface ChangeServer {
    public void newServer(Server server);
}
