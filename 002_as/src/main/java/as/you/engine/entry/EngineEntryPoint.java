/*
 * Constructing any subclass first initializes ProductState and then sets up PbeCipherStream with
 * the product id and shifting byte, which are only readable after initialize. A second
 * construction throws because initialize accepts one call only.
 */
package as.you.engine.entry;

import as.you.engine.config.ProductState;
import as.you.wish.util.Log;
import as.you.wish.my.PbeCipherStream;

import java.net.URL;

public abstract class EngineEntryPoint {
    public EngineEntryPoint(int version, String productId, URL productUrl, URL spyUrl) {
        Log.debug("EntryPoint (Engine) Constructor");
        ProductState.initialize(version, productId, productUrl, spyUrl);
        PbeCipherStream.init(ProductState.getProductId(), ProductState.getShifting());
    }
}
