package as.you.wish.f.e;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The <CODE>Option</CODE> class describes an option. Immutable.
 *
 */

public class Option {

    /**
     * This value indicates that an option does <I>not</I> take an argument.
     */

    public static final int NO_ARGUMENT = 0;

    /**
     * This value indicates that an option requires an argument.
     */

    public static final int REQUIRED_ARGUMENT = 1;

    /**
     * This value indicates that an option can optionally accept an argument.
     */

    public static final int OPTIONAL_ARGUMENT = 2;

    /**
     * This is the name of the option.
     */

    protected String name;

    /**
     * This value describes whether the option takes an argument or not. It
     * should be set to one of the values above.
     */

    protected int hasArgument;

    /**
     * This is the <CODE>StringBuffer</CODE> in which the value is recorded. If
     * null, then the value is not recorded in a <CODE>StringBuffer</CODE>.
     */

    protected StringBuffer flag;

    /**
     * This is the value which is returned when the option is successfully
     * recognized.
     */

    protected int value;

    /**
     * Loaded once per instance before the constructor body runs. The bundle must be on the
     * classpath even when hasArgument is valid, or construction fails.
     */
    private ResourceBundle messages = ResourceBundle
            .getBundle("getopt.MessagesBundle");

    /**
     * Constructs an <CODE>Option</CODE> instance with the name of the option,
     * whether it takes an argument or not, the storing place for the return
     * value, and the value returned when the <I>flag</I> argument to the
     * constructor is <CODE>null</CODE>. See the above description of the
     * parameters.
     *
     * @throws IllegalArgumentException - Thrown when
     *         <CODE>hasArgument</CODE> is an illegal value.
     */

    public Option(String name, int hasArgument, StringBuffer flag, int value)
            throws IllegalArgumentException {

        // Only 0, 1 and 2 are accepted. Name and flag are stored unchecked and may be null.
        if (hasArgument == NO_ARGUMENT || hasArgument == REQUIRED_ARGUMENT
                || hasArgument == OPTIONAL_ARGUMENT) {
            this.name = name;
            this.hasArgument = hasArgument;
            // The caller's buffer is kept, not copied, and getFlag hands out the same instance.
            this.flag = flag;
            this.value = value;
            return;
        }

        // The value is passed as a String so MessageFormat does not apply number grouping. For
        // example, 1000 prints as "1000" rather than "1,000".
        Object[] lArguments = {Integer.valueOf(hasArgument).toString()};
        throw new IllegalArgumentException(
                MessageFormat.format(messages.getString("getopt.invalidValue"),
                        lArguments));
    }

    /**
     * Returns the name of the long option.
     *
     * @return name of the long option
     */
    public String getName() {
        return name;
    }

    /**
     * Returns whether the option takes an argument or not. As described above,
     * it should be set to one of:<BR>
     *
     * <CODE>Option.NO_ARGUMENT<BR>
     * Option.REQUIRED_ARGUMENT<BR>
     * Option.OPTIONAL_ARGUMENT</CODE>
     *
     * @return functioning mode of an argument
     */
    public int getHasArgument() {
        return hasArgument;
    }

    /**
     * Returns the <CODE>StringBuffer</CODE> in which the value is recorded. If
     * null, then the value is not recorded in a <CODE>StringBuffer</CODE>.
     *
     * @return the buffer
     */
    public StringBuffer getFlag() {
        return flag;
    }

    /**
     * Returns the value which is returned when the option is successfully
     * recognized.
     *
     * @return option value
     */
    public int getValue() {
        return value;
    }
}
