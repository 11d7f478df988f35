package app.home;

import as.you.b.ProductInfo;

/**
 * Starts the home service: the filtering proxy (127.0.0.1:4343 by default) and the
 * administration server (port 25680), with the product's key, identifier and URLs.
 * Options: -h host, -p port, -r, -v, -l logfile, -m check-in URL, -t, -u update URL.
 */
public class HomeMain extends HomeStartup {

    public HomeMain() {
        super(ProductInfo.computeKey(), ProductInfo.CODE_PREFIX, ProductInfo.DEFAULT_SERVER_URL, ProductInfo.SPY_URL);
        // lets -h and -p choose the proxy address
        argumentsEnabled = true;
    }

    public static void main(String[] args) {
        System.exit(new HomeMain().start(args));
    }
}
