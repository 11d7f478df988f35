package app.home;

import as.you.b.ProductInfo;

/**
 * Starts the home service: the filtering proxy (127.0.0.1:4343) and the administration server
 * (port 25680), with the product's key, identifier and URLs, and the feature flags as
 * HomeStartup sets them. Options: -r, -v, -l logfile, -m check-in URL, -t, -u update URL
 * (-h and -p are read only where argumentsEnabled is set).
 */
public class HomeMain extends HomeStartup {

    public HomeMain() {
        super(ProductInfo.computeKey(), ProductInfo.CODE_PREFIX, ProductInfo.DEFAULT_SERVER_URL, ProductInfo.SPY_URL);
    }

    public static void main(String[] args) {
        System.exit(new HomeMain().start(args));
    }
}
