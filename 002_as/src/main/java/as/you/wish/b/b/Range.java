/*
 * Describes a cell span: minimum and maximum positions on two axes, A and B, plus an alignment
 * style for each axis. It can be parsed from a string or written back to one. The text form is
 * either "minB, minA, maxB, maxA" or "minB, minA, styleA, styleB", and toString uses the style
 * form only for single cells.
 */
package as.you.wish.b.b;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Range implements Constants{

    public int minB, minA, maxB, maxA, styleA, styleB;

    public Range(){
        maxA = 0;
        maxB = 0;
        minA = 0;
        minB = 0;
        styleB = FILL;
        styleA = FILL;
    }

    public Range(String pos){

        // Commas and spaces both act as delimiters, so "1,2" and "1 2" parse the same way.
        StringTokenizer st = new StringTokenizer(pos, ", ");

        minB = 0;
        minA = 0;
        maxB = 0;
        maxA = 0;
        styleA = FILL;
        styleB = FILL;

        String s = null;

        try{

            // Missing tokens end parsing quietly. For example, "3" gives minB=maxB=3, A at 0, and
            // both styles FILL.
            s = st.nextToken();
            minB = new Integer(s);
            maxB = minB;
            s = st.nextToken();
            minA = new Integer(s);
            maxA = minA;
            s = st.nextToken();
            maxB = new Integer(s);
            s = st.nextToken();
            maxA = new Integer(s);
        }
        catch (NoSuchElementException e){} catch (NumberFormatException nfe){

            // The first non-numeric token is read as the A style letter, and the next token as the
            // B style letter. Unknown letters keep FILL. For example, "2, 1, C, B" gives B 2..2, A
            // 1..1, styleA=CENTER and styleB=RIGHT (3).
            try{

                if (s.equalsIgnoreCase("L")) styleA = LOW;
                else if (s.equalsIgnoreCase("C")) styleA = CENTER;
                else if (s.equalsIgnoreCase("F")) styleA = FILL;
                else if (s.equalsIgnoreCase("R")) styleA = RIGHT;

                s = st.nextToken();

                if (s.equalsIgnoreCase("T")) styleB = TOP;
                else if (s.equalsIgnoreCase("C")) styleB = CENTER;
                else if (s.equalsIgnoreCase("F")) styleB = FILL;
                else if (s.equalsIgnoreCase("B")) styleB = RIGHT;
            }
            catch (NoSuchElementException e){}
        }
        
        // Raises a max that lies below its min, so "4, 4, 2, 2" becomes a single cell at 4, 4.
        if (maxA < minA) maxA = minA;
        if (maxB < minB) maxB = minB;
    }

    public Range(int mB, int mA, int xB, int xA, int Astyle, int Bstyle){

        minB = mB;
        minA = mA;
        maxB = xB;
        maxA = xA;

        // A style outside 0..MAX becomes FILL. The positions are stored as given, without
        // clamping.
        if (Astyle >= 0 && Astyle <= MAX) styleA = Astyle;
        else styleA = FILL;

        if (Bstyle >= 0 && Bstyle <= MAX) styleB = Bstyle;
        else styleB = FILL;
    }

    @Override
    public String toString(){

        StringBuffer sb = new StringBuffer();

        sb.append(minB);
        sb.append(", ");
        sb.append(minA);
        sb.append(", ");
        // a single cell is written with its alignment letters instead of the max values
        if (minA == maxA && minB == maxB){
            char [] sA = {'L','C','F','R'};
            char [] sB = {'T','C','F','B'};
            // Style codes 0 to 3 index these arrays, so RIGHT prints as R on axis A and as B on
            // axis B.
            sb.append(sA[styleA]);
            sb.append(", ");
            sb.append(sB[styleB]);
        }else{
            sb.append(maxB);
            sb.append(", ");
            sb.append(maxA);
        }

        return sb.toString();
    }
}
