package as.you.c.b;

import as.you.c.c.ProductRegistry;
import as.you.wish.util.Logger;
import as.you.wish.my.CipherProvider;

import java.net.URL;

/**
 * 后台引擎的抽象父类
 */
public abstract class Engine {
    public Engine(final int version, final String productId,
        final URL productUrl, final URL spyUrl)
    {
        Logger.debug("EntryPoint (Engine) Constructor");
        // Must run before CipherProvider, whose arguments come from registry getters that throw
        // before initialize. A second Engine throws IllegalStateException.
        ProductRegistry.initialize(version, productId, productUrl, spyUrl);
        CipherProvider.initialize(
            ProductRegistry.getProductId(),
            ProductRegistry.getShifting());
    }
}
