package as.you.like;

/**
 * Stand-in for the maker's native OS helper library (also imported as HomeUtils and AppEnvironment).
 * Answers what Java can find out on this machine; plain values where only Windows or macOS could answer.
 */
public class AdminUtil
{
}
