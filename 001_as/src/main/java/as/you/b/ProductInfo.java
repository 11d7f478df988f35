package as.you.b;

import as.you.wish.core.util.VersionUtils;

/**
 * 产品相关信息
 */
public class ProductInfo 
{
    /** 版本号。 */
    private static final int partOne = VersionUtils.getMajor();
    private static final int partTwo = VersionUtils.getMinor();
    private static final int partThree = VersionUtils.getPatch();
    
    
    public static final String CODE_PREFIX = "XoDB";  //$NON-NLS-1$

    /** 默认服务器地址。 */
    public static final String DEFAULT_SERVER_URL = "http://box.vendor.example/";
    
    /** Spy URL. */
    public static final String SPY_URL = "http://box.vendor.example/licence/spy"; 

    
    /**
     * 计算产品的密钥，即产品版本号
     * 基于 {@link VersionUtils#encode(int, int, int)}。
     * 
     * @return 编码后的版本号
     */
    public static int computeKey() {
        // The three version parts are read once when the class loads, so every call returns the
        // same key.
        return VersionUtils.encode(partOne, partTwo, partThree);
    }
    
    /**
     * Key。
     * 
     * @return Key的字符串形式
     * @see #computeKey()
     */
    public static String getKeyString() {
        // Gives the same value as computeKey, formatted as a string by VersionUtils.
        return VersionUtils.format(computeKey());
    }

}
