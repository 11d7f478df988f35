/*
 * A right-aligned text field that accepts only decimal digits, at most eight, and reads its text
 * back as an int. The filtering lives in the document model the field installs, so it applies to
 * typing, pasting and setText alike.
 */
package as.you.wish.b;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class NumberField extends JTextField
{

    public NumberField()
    {
        super();
        setHorizontalAlignment(RIGHT);
    }

    public NumberField(String text)
    {
        super(text);
        setHorizontalAlignment(RIGHT);
    }

    public NumberField(int columns)
    {
        super(columns);
        setHorizontalAlignment(RIGHT);
    }

    public NumberField(String text, int columns)
    {
        super(text, columns);
        setHorizontalAlignment(RIGHT);
    }

    @Override
    protected Document createDefaultModel()
    {
        return new DigitsOnlyDocument();
    }

    public int getValue()
    {
        try
        {
            // Empty text or anything that fails to parse gives 0; with eight digits at most, any
            // parsed value lies between 0 and 99,999,999, well within int range.
            return Integer.parseInt(super.getText().trim());
        } catch (Exception e)
        {
            return 0;
        }
    }

    public void setValue(int value)
    {
        // The text passes through the digit filter, so a negative value loses its minus sign:
        // setValue(-5) shows 5.
        super.setText("" + value);
    }

    private class DigitsOnlyDocument extends PlainDocument
    {

        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
            {
                return;
            }
            // Non-digit characters are dropped one by one instead of the whole insert being
            // rejected.
            char[] upper = str.toCharArray();
            String allowedString = "";
            for (int i = 0; i < upper.length; i++)
            {
                switch (upper[i])
                {
                case (('0') ):
                case (('1') ):
                case (('2') ):
                case (('3') ):
                case (('4') ):
                case (('5') ):
                case (('6') ):
                case (('7') ):
                case (('8') ):
                case (('9') ):
                {
                    allowedString += upper[i];
                    break;
                }
                default:
                {
                    allowedString += "";
                    break;
                }
                }
            }

            // Only enough digits to reach eight are inserted: with six already present, pasting
            // "12a345" filters to 12345 and inserts just "12"; at eight, nothing is inserted.
            if (super.getLength() < 8)
            {
                super.insertString(offs, allowedString.substring(0, Math.min(allowedString.length(), 8 - super.getLength())), a);
            }
        }

    }
}
