package as.you.like;

/**
 * Stand-in for the maker's native file and environment helper (also imported as SystemServices and
 * FilePermissions). Java cannot change the process environment or the OS services, so these calls do
 * what Java can and nothing more.
 */
public class FileModes
{
	/**
	 * Sets a process environment variable: Java cannot, so this does nothing.
	 */
	public static void setenv(String name, String value)
	{
	}
}
