package as.you.app.home;

import app.killer.HomeAdminHandler;
import proxy.server.ProxyServer;
import as.you.core.admin.AdminService;
import as.you.wish.util.Logger;
import as.you.wish.core.util.ServerSockets;
import as.you.wish.net.NioServer;
import as.you.wish.net.handler.ConnectionHandler;

import java.io.IOException;

/** 
 * Administrative server. 
 * 
 */
public class HomeServer extends AdminService {

  private HomeAdminHandler handler = new HomeAdminHandler(this);
  private ProxyServer proxy;

  /** Creates a new instance. */
  public HomeServer() throws NioServer.ServerException {
    super();
    Logger.debug("new HomeServer()");
  }

  /**
   * Stops this instance.
   * 
   * @see as.you.core.admin.AdminService#stop()
   */
  @Override
  public void stop() {

    getHandler().terminate();
    super.stop();

  }

  /**
   * Locates the connection handler for the specified port.
   * 
   * @param port
   * @return The connection handler.
   * 
   * Permit find handler only on admin port.
   */
  @Override
  public ConnectionHandler findHandler(int port) {
    switch (port) {
      case 25680:
        return handler;
      default:
        return super.findHandler(port);
    }
  }

  /**
   * Registers the administration service on the given address and starts it.
   */
  public void startAdministration(String host, int port, boolean reUseAddr) throws NioServer.ServerException {

    Logger.info("Starting administration of " + host + ":" + port + ", reuse=" + reUseAddr);

    try {
      registerChannel(ServerSockets.openServerChannel(host, port, reUseAddr));
      start();
    } catch (IOException e) {
      throw new NioServer.ServerException("Error while registering service", e);
    }
  }

  /**
   * Does nothing; the {@link HomeAdminHandler} is set at construction.
   * 
   * @param h
   */
  public void setHandler(HomeAdminHandler h) {
  }

  /**
   * Returns the {@link HomeAdminHandler}.
   * 
   * @return The {@link HomeAdminHandler}.
   */
  public HomeAdminHandler getHandler() {
    return this.handler;
  }

  /**
   * Returns the associated proxy.
   * 
   * @return The {@link ProxyServer}.
   */
  public ProxyServer getProxy() {
    return this.proxy;
  }

  /**
   * Sets the associated proxy.
   * 
   * @param p
   *          The {@link ProxyServer}.
   */
  public void setProxy(ProxyServer p) {

    this.proxy = p;

  }

}
