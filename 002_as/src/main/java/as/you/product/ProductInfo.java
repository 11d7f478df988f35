/*
 * Holds fixed product constants and a key that Version.combine builds from three seeds, which are
 * read once when the class loads. computeKey recombines the seeds on each call, and getKeyText
 * renders the result through Version.toText.
 */
package as.you.product;

import as.you.wish.common.util.Version;

public class ProductInfo {
	private static final int seedA = Version.firstSeed();
	private static final int seedB = Version.secondSeed();
	private static final int seedC = Version.thirdSeed();

    public static final String productTag = "XoDB";
    public static final String siteUrl = "http://portal.vendor.example/";
    public static final String spyUrl = "http://portal.vendor.example/licence/spy";

	public static int computeKey() {
		return Version.combine(seedA, seedB, seedC);
	}
	
	public static String getKeyText() {
		return Version.toText(computeKey());
	}
}
