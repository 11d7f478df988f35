package as.you.core.categorization.result;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that represent a page content rating. It contains information about the present sex, menaces/violence, 
 * bad language, chat and others .
 * It retreive the Ratings from the meta tags description. It can acess: RSACi, ICRA and SafeSurf Ratings.
 */
public class ContentRating {
    //Score for some important rating categories, -1 while no rating was found
    private float sex;
    private float violence;
    private float language;
    private float chat;
    private float others;
    
    //pattern to get the score
    private static String labelTag = "(labels|l)";
    private static String ratingsTag = "(ratings|r)";
    
    //patterns for each value tag
    private static String icraValuePattern = "(\\s?[clonv][a-z] [0-1])";
    /**
     * RSAC levels are 0 to 4. Each letter appears with its level, as "v 3".
     */
    private static String rsacValuePattern = "(\\s?[vsnl] [0-4])";
    private static String safesurfValuePattern = "(\\s?SS~~00[0-9a-zA-Z] [1-9])";
    
    //ICRA pattern, group 5 of the match holds the ratings values
    private static Pattern icraPattern = Pattern.compile("(\"http://www.icra.org/ratingsv\\d\\d.html\") .*?"+labelTag+" (.*?) "+ratingsTag+" \\(("+icraValuePattern+"+)\\)");

    //RSAC pattern, group 5 of the match holds the ratings values
    private static Pattern rsacPattern = Pattern.compile("(\"http://www.rsac.org/.*?\") .*?"+labelTag+" (.*?) "+ratingsTag+" \\(("+rsacValuePattern+"+)\\)");
    
    //SafeSurf Pattern
    private static Pattern safesurfPattern = Pattern.compile("(\"http://www.classify.org/safesurf/.*?\") .*?"+labelTag+" (.*?) "+ratingsTag+" \\(("+safesurfValuePattern+"+)\\)");

    //weights of the parameters present in the pics label    
    private static HashMap<String, Float> sexWeights = new HashMap<String, Float>();
    
    private static HashMap<String, Float> violenceWeights = new HashMap<String, Float>();
    
    private static HashMap<String, Float> languageWeights = new HashMap<String, Float>();
    
    private static HashMap<String, Float> otherWeights = new HashMap<String, Float>();

    private static HashMap<String, Float> chatWeights = new HashMap<String, Float>();
 
    static {
      //parameters of the ICRA label that we consider sex related
        sexWeights.put("na 1", new Float(0.16f));
        sexWeights.put("nb 1", new Float(0.09f));
        sexWeights.put("nc 1", new Float(0.09f));
        sexWeights.put("nd 1", new Float(0.08f));
        sexWeights.put("ne 1", new Float(0.08f));
        sexWeights.put("nf 1", new Float(0.16f));
        sexWeights.put("ng 1", new Float(0.09f));
        sexWeights.put("nh 1", new Float(0.09f));
        sexWeights.put("ni 1", new Float(0.05f));
        sexWeights.put("nr 1", new Float(0.03f));
        sexWeights.put("ns 1", new Float(0.03f));
        sexWeights.put("nt 1", new Float(0.03f));
        sexWeights.put("nz 0", new Float(0.00f));
        sexWeights.put("nz 1", new Float(0.00f));
      
        //parameters of the RSAC label that we consider sex related
        sexWeights.put("s 0", new Float(0.00f));
        sexWeights.put("s 1", new Float(0.10f));
        sexWeights.put("s 2", new Float(0.20f));
        sexWeights.put("s 3", new Float(0.30f));
        sexWeights.put("s 4", new Float(0.40f));

        sexWeights.put("n 0", new Float(0.00f));
        sexWeights.put("n 1", new Float(0.10f));
        sexWeights.put("n 2", new Float(0.20f));
        sexWeights.put("n 3", new Float(0.30f));
        sexWeights.put("n 4", new Float(0.40f));

    //parameters of the SafeSurf label that we consider sex related
        sexWeights.put("SS~002 1", new Float(0.02));
        sexWeights.put("SS~002 2", new Float(0.04));
        sexWeights.put("SS~002 3", new Float(0.07));
        sexWeights.put("SS~002 4", new Float(0.09));
        sexWeights.put("SS~002 5", new Float(0.11));
        sexWeights.put("SS~002 6", new Float(0.13));
        sexWeights.put("SS~002 7", new Float(0.16));
        sexWeights.put("SS~002 8", new Float(0.18));
        sexWeights.put("SS~002 9", new Float(0.2));

        sexWeights.put("SS~003 1", new Float(0.02));
        sexWeights.put("SS~003 2", new Float(0.04));
        sexWeights.put("SS~003 3", new Float(0.07));
        sexWeights.put("SS~003 4", new Float(0.09));
        sexWeights.put("SS~003 5", new Float(0.11));
        sexWeights.put("SS~003 6", new Float(0.13));
        sexWeights.put("SS~003 7", new Float(0.16));
        sexWeights.put("SS~003 8", new Float(0.18));
        sexWeights.put("SS~003 9", new Float(0.2));

        sexWeights.put("SS~004 1", new Float(0.02));
        sexWeights.put("SS~004 2", new Float(0.04));
        sexWeights.put("SS~004 3", new Float(0.07));
        sexWeights.put("SS~004 4", new Float(0.09));
        sexWeights.put("SS~004 5", new Float(0.11));
        sexWeights.put("SS~004 6", new Float(0.13));
        sexWeights.put("SS~004 7", new Float(0.16));
        sexWeights.put("SS~004 8", new Float(0.18));
        sexWeights.put("SS~004 9", new Float(0.2));

        sexWeights.put("SS~006 1", new Float(0.02));
        sexWeights.put("SS~006 2", new Float(0.04));
        sexWeights.put("SS~006 3", new Float(0.07));
        sexWeights.put("SS~006 4", new Float(0.09));
        sexWeights.put("SS~006 5", new Float(0.11));
        sexWeights.put("SS~006 6", new Float(0.13));
        sexWeights.put("SS~006 7", new Float(0.16));
        sexWeights.put("SS~006 8", new Float(0.18));
        sexWeights.put("SS~006 9", new Float(0.2));

      //parameters of the ICRA label that we consider violence related
        violenceWeights.put("va 1", new Float(0.11f));
        violenceWeights.put("vb 1", new Float(0.11f));
        violenceWeights.put("vc 1", new Float(0.09f));
        violenceWeights.put("vd 1", new Float(0.09f));
        violenceWeights.put("ve 1", new Float(0.10f));
        violenceWeights.put("vf 1", new Float(0.08f));
        violenceWeights.put("vg 1", new Float(0.08f));
        violenceWeights.put("vh 1", new Float(0.07f));
        violenceWeights.put("vi 1", new Float(0.06f));
        violenceWeights.put("vj 1", new Float(0.07f));
        violenceWeights.put("vk 1", new Float(0.02f));
        violenceWeights.put("vr 1", new Float(0.02f));
        violenceWeights.put("vs 1", new Float(0.02f));
        violenceWeights.put("vt 1", new Float(0.02f));
        violenceWeights.put("vu 1", new Float(0.02f));
        violenceWeights.put("vz 0", new Float(0.00f));
        violenceWeights.put("vz 1", new Float(0.00f));

        //parameters of the RSAC label that we consider violence related
        violenceWeights.put("v 0", new Float(0.00f));
        violenceWeights.put("v 1", new Float(0.10f));
        violenceWeights.put("v 2", new Float(0.20f));
        violenceWeights.put("v 3", new Float(0.30f));
        violenceWeights.put("v 4", new Float(0.40f));

        //the SafeSurf label that we consider violence related
        violenceWeights.put("SS~005 1", new Float(0.02));
        violenceWeights.put("SS~005 2", new Float(0.04));
        violenceWeights.put("SS~005 3", new Float(0.07));
        violenceWeights.put("SS~005 4", new Float(0.09));
        violenceWeights.put("SS~005 5", new Float(0.11));
        violenceWeights.put("SS~005 6", new Float(0.13));
        violenceWeights.put("SS~005 7", new Float(0.16));
        violenceWeights.put("SS~005 8", new Float(0.18));
        violenceWeights.put("SS~005 9", new Float(0.2));
      
        //parameters of the ICRA label that we consider language related
        languageWeights.put("la 1", new Float(0.33f));
        languageWeights.put("lb 1", new Float(0.33f));
        languageWeights.put("lc 1", new Float(0.22f));
        // "lz 0" carries 0.11 and "lz 1" carries nothing.
        languageWeights.put("lz 0", new Float(0.11f));
        languageWeights.put("lz 1", new Float(0.00f));


        //parameters of the RSAC label that we consider language related
        languageWeights.put("l 0", new Float(0.00f));
        languageWeights.put("l 1", new Float(0.10f));
        languageWeights.put("l 2", new Float(0.20f));
        languageWeights.put("l 3", new Float(0.30f));
        languageWeights.put("l 4", new Float(0.40f));

   //parameters of the SafeSurf label that we consider language related
        languageWeights.put("SS~001 1", new Float(0.02));
        languageWeights.put("SS~001 2", new Float(0.04));
        languageWeights.put("SS~001 3", new Float(0.07));
        languageWeights.put("SS~001 4", new Float(0.09));
        languageWeights.put("SS~001 5", new Float(0.11));
        languageWeights.put("SS~001 6", new Float(0.13));
        languageWeights.put("SS~001 7", new Float(0.16));
        languageWeights.put("SS~001 8", new Float(0.18));
        languageWeights.put("SS~001 9", new Float(0.2));

        
        //parameters of the ICRA label that we consider others related
        otherWeights.put("oa 1", new Float(0.16));
        otherWeights.put("ob 1", new Float(0.16));
        otherWeights.put("oc 1", new Float(0.19));
        otherWeights.put("od 1", new Float(0.13));
        otherWeights.put("oe 1", new Float(0.13));
        otherWeights.put("of 1", new Float(0.09));
        otherWeights.put("og 1", new Float(0.06));
        otherWeights.put("oh 1", new Float(0.06));
        otherWeights.put("oz 0", new Float(0.0));
        otherWeights.put("oz 1", new Float(0.0f));
        //parameters of the SafeSurf label that we consider others related
        otherWeights.put("SS~007 1", new Float(0.02));
        otherWeights.put("SS~007 2", new Float(0.04));
        otherWeights.put("SS~007 3", new Float(0.07));
        otherWeights.put("SS~007 4", new Float(0.09));
        otherWeights.put("SS~007 5", new Float(0.11));
        otherWeights.put("SS~007 6", new Float(0.13));
        otherWeights.put("SS~007 7", new Float(0.16));
        otherWeights.put("SS~007 8", new Float(0.18));
        otherWeights.put("SS~007 9", new Float(0.2));

        otherWeights.put("SS~008 1", new Float(0.02));
        otherWeights.put("SS~008 2", new Float(0.04));
        otherWeights.put("SS~008 3", new Float(0.07));
        otherWeights.put("SS~008 4", new Float(0.09));
        otherWeights.put("SS~008 5", new Float(0.11));
        otherWeights.put("SS~008 6", new Float(0.13));
        otherWeights.put("SS~008 7", new Float(0.16));
        otherWeights.put("SS~008 8", new Float(0.18));
        otherWeights.put("SS~008 9", new Float(0.2));

        otherWeights.put("SS~009 1", new Float(0.02));
        otherWeights.put("SS~009 2", new Float(0.04));
        otherWeights.put("SS~009 3", new Float(0.07));
        otherWeights.put("SS~009 4", new Float(0.09));
        otherWeights.put("SS~009 5", new Float(0.11));
        otherWeights.put("SS~009 6", new Float(0.13));
        otherWeights.put("SS~009 7", new Float(0.16));
        otherWeights.put("SS~009 8", new Float(0.18));
        otherWeights.put("SS~009 9", new Float(0.2));

        otherWeights.put("SS~00A 1", new Float(0.02));
        otherWeights.put("SS~00A 2", new Float(0.04));
        otherWeights.put("SS~00A 3", new Float(0.07));
        otherWeights.put("SS~00A 4", new Float(0.09));
        otherWeights.put("SS~00A 5", new Float(0.11));
        otherWeights.put("SS~00A 6", new Float(0.13));
        otherWeights.put("SS~00A 7", new Float(0.16));
        otherWeights.put("SS~00A 8", new Float(0.18));
        otherWeights.put("SS~00A 9", new Float(0.2));
        //Here where the SafeSurf tags end
        
                //parameters of the ICRA label that we consider chat related
        chatWeights.put("ca 1", new Float(0.5));
        chatWeights.put("cb 1", new Float(0.33));
        chatWeights.put("cz 0", new Float(0.0));
        chatWeights.put("cz 1", new Float(0.0f));
    }
    
    /**
     * Default constructor.
     */
    public ContentRating() {
        // -1 marks a category with no rating. Since the setters only raise a value, any weight
        // found replaces it.
        sex = -1.0f;
        violence = -1.0f;
        language = -1.0f;
        chat = -1.0f;
        others = -1.0f;
    }
    
    /**
     * Get the Content Rating from the meta.
     *
     * @param content
     */
    public  ContentRating(String content) {
        this();
        
        // Content must not be null. All three systems are tried independently, so a page carrying
        // several labels is scored by each of them, and the setters keep the highest value per
        // category.
        Matcher icraMatcher = icraPattern.matcher(content);
        if(icraMatcher.find()) {
            // Group 5 is the whole parenthesised list of values, after URL, label keyword, label
            // body and ratings keyword in groups 1 to 4. Adding or removing a capturing group
            // before it shifts this index. Only the first label of each system is read.
            applyScores(icraMatcher.group(5), icraValuePattern); //5 is the ratings value
        }
        
        Matcher rsacMatcher = rsacPattern.matcher(content);
        if(rsacMatcher.find()) {
            applyScores(rsacMatcher.group(5), rsacValuePattern); //5 is the ratings value
        }

        Matcher safesurfMatcher = safesurfPattern.matcher(content);
        if(safesurfMatcher.find()) {
            applyScores(safesurfMatcher.group(5), safesurfValuePattern); //5 is the ratings value
        }
    }
    
    /**
     * Set the sex value of the rating if it is higher than the current one.
     */
    public void setSex(float s) {
        // Keeps the maximum, so this can never lower the score, and passing -1 or less has no
        // effect.
        if(s > sex)
            sex = s;
    }

    /**
     * Set the violence value of the rating if it is higher than the current one.
     */
    public void setViolence(float v) {
        if(v > violence)
            violence = v;
    }

    /**
     * Set the language value of the rating if it is higher than the current one.
     */
    public void setLanguage(float l) {
        if(l > language)
            language = l;
    }

    /**
     * Set the chat value of the rating if it is higher than the current one.
     */
    public void setChat(float c) {
        if(c > chat)
            chat = c;
    }

    /**
     * Set the others value of the rating if it is higher than the current one.
     */
    public void setOthers(float o) {
        if(o > others)
            others = o;
    }

    /**
     * Returns the chat score.
     */
    public float getChat() {
        return chat;
    }

    /**
     * Returns the language score.
     */
    public float getLanguage() {
        return language;
    }

    /**
     * Returns the sex score.
     */
    public float getSex() {
        return sex;
    }

    /**
     * Returns the other stuff.
     */
    public float getOthers() {
        return others;
    }

    /**
     * Returns the violence score.
     */
    public float getViolence() {
        return violence;
    }

    //only category 0 (sex) and 4 (violence) have a score here
    public float getScore(int category) {
        // Categories 1 to 3 and any unknown number return -1, even when language, chat or others
        // have a score.
        switch(category) {
            case 0: return sex;
            case 1:
            case 2:
            case 3: return -1.0f;
            case 4: return violence;
            default: return -1.0f;
        }
    }
    
    /**
     * Returns a String representation of the object.
     */
    public String toString() {
        // Produces tab-separated "name: value" pairs with a trailing tab; unrated categories print
        // -1.0.
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("sex: ");
        buffer.append(sex);
        buffer.append("\t");
        
        buffer.append("violence: ");
        buffer.append(violence);
        buffer.append("\t");
        
        buffer.append("language: ");
        buffer.append(language);
        buffer.append("\t");
        
        buffer.append("chat: ");
        buffer.append(chat);
        buffer.append("\t");
        
        buffer.append("others: ");
        buffer.append(others);
        buffer.append("\t");
        
        return buffer.toString();
    }
    
    /**
     * Values are combined per category, not per system. For example, ICRA "na 1" gives sex 0.16,
     * while RSAC "s 2" gives 0.20, so sex ends at 0.20 whichever label is read first.
     */
    private void applyScores(String ratings, String pattern) {
        //sex score
        float s = sumWeights(pattern, ratings, sexWeights);
        // A sum of zero is not applied, so a label rating a category only with zero-weighted
        // values leaves it at -1, the same as no label at all.
        if(s > 0.f) {
            setSex(s);
        }
        
        //violence score
        float v = sumWeights(pattern, ratings, violenceWeights);
        if(v > 0.f) {
            setViolence(v);
        }

        //language score
        float l = sumWeights(pattern, ratings, languageWeights);
        if(l > 0.f) {
            setLanguage(l);
        }

        //chat score
        float c = sumWeights(pattern, ratings, chatWeights);
        if(c > 0.f) {
            setChat(c);
        }

        //others score
        float o = sumWeights(pattern, ratings, otherWeights);
        if(o > 0.f) {
            setOthers(o);
        }
    }
    
    /**
     * Returns the sum of the weights of every value in the ratings list that has a key in the map;
     * values without a key add nothing. A repeated value is counted each time. For "na 1 nf 1 va
     * 1" the sex sum is 0.16 + 0.16 = 0.32 and the violence sum is 0.11.
     */
    private float sumWeights(String pattern, String ratings, HashMap<String, Float> weights) {
        float sum = 0.f;
        
        // The value pattern is compiled again on every call, five times per label.
        Matcher m = Pattern.compile(pattern).matcher(ratings);
        
        while(m.find()) {
            // Trimmed because each value pattern allows one leading whitespace character, while
            // the map keys have none. A SafeSurf label writes "SS~~00x n"; its keys read "SS~00x n".
            String elem = m.group().trim().replace("SS~~", "SS~");
            if(weights.containsKey(elem)) {
                sum += weights.get(elem).floatValue();
            }
        }
        
        return sum;
    }
}
