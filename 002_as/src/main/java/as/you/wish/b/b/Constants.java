/*
 * Defines alignment codes 0 to 3, with aliases, and the negative sentinel doubles -1, -2 and -3.
 */
package as.you.wish.b.b;

public interface Constants{
    
    public final static int LOW = 0, TOP = LOW, CENTER = 1,
            FILL = 2, RIGHT = 3, LAST = RIGHT;

    public final static double UNSET = -1d, AUTO = UNSET - 1, INHERIT = UNSET - 2;

    public final static int NONE = 0, MAX = 3;

}
