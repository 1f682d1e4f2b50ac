/*
 * Holds the server socket address that subclass tunnel configurations share.
 */
package org.dalsaren.laboratoryfree.tunnel;

import java.net.InetSocketAddress;

public abstract class Config {

    public InetSocketAddress ServerAddress;

}
