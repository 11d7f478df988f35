/*
 * Calls ProxyController.applyProxy once with the loopback address, port 4343 and flag false.
 */
package fr.ralmelix.admin;

import as.you.like.ProxyController;

public class UnlockProxyHelper {
  public static void main(String[] args) {
    ProxyController.applyProxy("127.0.0.1", 4343, false);
  }
}
