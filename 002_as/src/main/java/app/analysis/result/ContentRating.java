/*
 * Reads PICS rating labels from a meta-attribute string and turns them into per-category scores
 * for sex, violence, language, chat and others. The constructor looks for an ICRA, an RSAC and a
 * SafeSurf label block with three fixed patterns. Each block it finds goes to addScores, which
 * calls sumScores once per category. sumScores splits the block into descriptors and adds up their
 * values from static lookup tables. The setters only ever raise a field, so each category ends
 * with the highest sum any one scheme gave it, or stays at -1.
 */
package app.analysis.result;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads PICS content labels (ICRA, RSAC, SafeSurf) and keeps the highest score seen per category.
public class ContentRating {
	
	//SS= SafeSurf label descriptor, the value is on the right
	private float sex = -1;
	/**
	 * All five fields start at -1 and keep that value until some label gives their category a sum
	 * above zero. A label whose descriptors all score zero also leaves -1, so -1 does not tell "no
	 * label" apart from "rated harmless".
	 */
	private float violence = -1;
	private float language = -1;
	private float chat = -1;
	private float others = -1;
	
	/**
	 * Both the long keyword and its one-letter short form are accepted, e.g. "labels ... ratings"
	 * or "l ... r".
	 */
	private static String labelRegex = "(labels|l)";
	private static String ratingsRegex = "(ratings|r)";
	
	/**
	 * Each descriptor regex matches one "name value" pair with an optional leading whitespace
	 * character. sumScores trims that character before the table lookup. An ICRA name is one of c,
	 * l, o, n, v followed by one lowercase letter, with a value of 0 or 1.
	 */
	private static String icraDescriptorRegex = "(\\s?[clonv][a-z] [0-1])";
	/**
	 * An RSAC name is a single letter v, s, n or l, with a value from 0 to 4.
	 */
	private static String rsacDescriptorRegex = "(\\s?[vsnl] [0-4])";
	private static String safeSurfDescriptorRegex = "(\\s?SS~~00[0-9a-zA-Z] [1-9])";
	
	/**
	 * In each scheme pattern, group 1 is the quoted service URL, 2 is the label keyword, 3 is the
	 * text between it and the ratings keyword, and 4 is the ratings keyword. Group 5 is the whole
	 * parenthesised run of descriptors, which the constructor hands on. The descriptor regex is
	 * repeated with "+", so only pairs of that scheme's form can appear inside the parentheses.
	 */
	private static Pattern icraPattern = Pattern.compile("(\"http://www.icra.org/ratingsv\\d\\d.html\") .*?"+labelRegex+" (.*?) "+ratingsRegex+" \\(("+icraDescriptorRegex+"+)\\)");
	private static Pattern rsacPattern = Pattern.compile("(\"http://www.rsac.org/.*?\") .*?"+labelRegex+" (.*?) "+ratingsRegex+" \\(("+rsacDescriptorRegex+"+)\\)");
	private static Pattern safeSurfPattern = Pattern.compile("(\"http://www.classify.org/safesurf/.*?\") .*?"+labelRegex+" (.*?) "+ratingsRegex+" \\(("+safeSurfDescriptorRegex+"+)\\)");
	
	// descriptor "name value" -> score, one table per category
	private static HashMap<String,Float> sexScores = new HashMap<String, Float>();
	private static HashMap<String,Float> violenceScores = new HashMap<String, Float>();
	private static HashMap<String,Float> languageScores = new HashMap<String, Float>();
	private static HashMap<String,Float> othersScores = new HashMap<String, Float>();
	private static HashMap<String,Float> chatScores = new HashMap<String, Float>();
	
	static{
		// The tables are filled once, at class initialisation. The shown code only reads them
		// after that, so every instance shares them.
		sexScores.put("na 1", new Float(0.16f));
		sexScores.put("nb 1", new Float(0.09f));
		sexScores.put("nc 1", new Float(0.09f));
		sexScores.put("nd 1", new Float(0.08f));
		sexScores.put("ne 1", new Float(0.08f));
		sexScores.put("nf 1", new Float(0.16f));
		sexScores.put("ng 1", new Float(0.09f));
		sexScores.put("nh 1", new Float(0.09f));
		sexScores.put("ni 1", new Float(0.05f));
		sexScores.put("nr 1", new Float(0.03f));
		sexScores.put("ns 1", new Float(0.03f));
		sexScores.put("nt 1", new Float(0.03f));
		sexScores.put("nz 0", new Float(0f));
		sexScores.put("nz 1", new Float(0f));
		
		
		// The sex table holds both RSAC "s" and "n" keys, so both add to the sex sum. For example,
		// "s 3 n 2" gives 0.3 + 0.2 = 0.5.
		sexScores.put("s 0", new Float(0f));
		sexScores.put("s 1", new Float(0.1f));
		sexScores.put("s 2", new Float(0.2f));
		sexScores.put("s 3", new Float(0.3f));
		sexScores.put("s 4", new Float(0.4f));
		
		sexScores.put("n 0", new Float(0f));
		sexScores.put("n 1", new Float(0.1f));
		sexScores.put("n 2", new Float(0.2f));
		sexScores.put("n 3", new Float(0.3f));
		sexScores.put("n 4", new Float(0.4f));
		
		// The SafeSurf keys map levels 1 to 9 onto scores rising from 0.02 to 0.2. The same scale
		// is repeated for each descriptor code in a category.
		sexScores.put("SS~002 1", new Float(0.02));
		sexScores.put("SS~002 2", new Float(0.04));
		sexScores.put("SS~002 3", new Float(0.07));
		sexScores.put("SS~002 4", new Float(0.09));
		sexScores.put("SS~002 5", new Float(0.11));
		sexScores.put("SS~002 6", new Float(0.13));
		sexScores.put("SS~002 7", new Float(0.16));
		sexScores.put("SS~002 8", new Float(0.18));
		sexScores.put("SS~002 9", new Float(0.2));
		
		sexScores.put("SS~003 1", new Float(0.02));
		sexScores.put("SS~003 2", new Float(0.04));
		sexScores.put("SS~003 3", new Float(0.07));
		sexScores.put("SS~003 4", new Float(0.09));
		sexScores.put("SS~003 5", new Float(0.11));
		sexScores.put("SS~003 6", new Float(0.13));
		sexScores.put("SS~003 7", new Float(0.16));
		sexScores.put("SS~003 8", new Float(0.18));
		sexScores.put("SS~003 9", new Float(0.2));
		
		sexScores.put("SS~004 1", new Float(0.02));
		sexScores.put("SS~004 2", new Float(0.04));
		sexScores.put("SS~004 3", new Float(0.07));
		sexScores.put("SS~004 4", new Float(0.09));
		sexScores.put("SS~004 5", new Float(0.11));
		sexScores.put("SS~004 6", new Float(0.13));
		sexScores.put("SS~004 7", new Float(0.16));
		sexScores.put("SS~004 8", new Float(0.18));
		sexScores.put("SS~004 9", new Float(0.2));
		
		sexScores.put("SS~006 1", new Float(0.02));
		sexScores.put("SS~006 2", new Float(0.04));
		sexScores.put("SS~006 3", new Float(0.07));
		sexScores.put("SS~006 4", new Float(0.09));
		sexScores.put("SS~006 5", new Float(0.11));
		sexScores.put("SS~006 6", new Float(0.13));
		sexScores.put("SS~006 7", new Float(0.16));
		sexScores.put("SS~006 8", new Float(0.18));
		sexScores.put("SS~006 9", new Float(0.2));
		
		violenceScores.put("va 1", new Float(0.11f));
		violenceScores.put("vb 1", new Float(0.11f));
		violenceScores.put("vc 1", new Float(0.09f));
		violenceScores.put("vd 1", new Float(0.09f));
		violenceScores.put("ve 1", new Float(0.1f));
		violenceScores.put("vf 1", new Float(0.08f));
		violenceScores.put("vg 1", new Float(0.08f));
		violenceScores.put("vh 1", new Float(0.07f));
		violenceScores.put("vi 1", new Float(0.06f));
		violenceScores.put("vj 1", new Float(0.07f));
		violenceScores.put("vk 1", new Float(0.02f));
		violenceScores.put("vr 1", new Float(0.02f));
		violenceScores.put("vs 1", new Float(0.02f));
		violenceScores.put("vt 1", new Float(0.02f));
		violenceScores.put("vu 1", new Float(0.02f));
		violenceScores.put("vz 0", new Float(0f));
		violenceScores.put("vz 1", new Float(0f));
		
		violenceScores.put("v 0", new Float(0f));
		violenceScores.put("v 1", new Float(0.1f));
		violenceScores.put("v 2", new Float(0.2f));
		violenceScores.put("v 3", new Float(0.3f));
		violenceScores.put("v 4", new Float(0.4f));
		
		violenceScores.put("SS~005 1", new Float(0.02));
		violenceScores.put("SS~005 2", new Float(0.04));
		violenceScores.put("SS~005 3", new Float(0.07));
		violenceScores.put("SS~005 4", new Float(0.09));
		violenceScores.put("SS~005 5", new Float(0.11));
		violenceScores.put("SS~005 6", new Float(0.13));
		violenceScores.put("SS~005 7", new Float(0.16));
		violenceScores.put("SS~005 8", new Float(0.18));
		violenceScores.put("SS~005 9", new Float(0.2));
		

		languageScores.put("la 1", new Float(0.33f));
		languageScores.put("lb 1", new Float(0.33f));
		languageScores.put("lc 1", new Float(0.22f));
		languageScores.put("lz 0", new Float(0.11f));
		languageScores.put("lz 1", new Float(0f));
		
		languageScores.put("l 0", new Float(0f));
		languageScores.put("l 1", new Float(0.1f));
		languageScores.put("l 2", new Float(0.2f));
		languageScores.put("l 3", new Float(0.3f));
		languageScores.put("l 4", new Float(0.4f));
		
		languageScores.put("SS~001 1", new Float(0.02));
		languageScores.put("SS~001 2", new Float(0.04));
		languageScores.put("SS~001 3", new Float(0.07));
		languageScores.put("SS~001 4", new Float(0.09));
		languageScores.put("SS~001 5", new Float(0.11));
		languageScores.put("SS~001 6", new Float(0.13));
		languageScores.put("SS~001 7", new Float(0.16));
		languageScores.put("SS~001 8", new Float(0.18));
		languageScores.put("SS~001 9", new Float(0.2));

		
		othersScores.put("oa 1", new Float(0.16f));
		othersScores.put("ob 1", new Float(0.16f));
		othersScores.put("oc 1", new Float(0.19f));
		othersScores.put("od 1", new Float(0.13f));
		othersScores.put("oe 1", new Float(0.13f));
		othersScores.put("of 1", new Float(0.09f));
		othersScores.put("og 1", new Float(0.06f));
		othersScores.put("oh 1", new Float(0.06f));
		othersScores.put("oz 0", new Float(0));
		othersScores.put("oz 1", new Float(0f));
		
		othersScores.put("SS~007 1", new Float(0.02));
		othersScores.put("SS~007 2", new Float(0.04));
		othersScores.put("SS~007 3", new Float(0.07));
		othersScores.put("SS~007 4", new Float(0.09));
		othersScores.put("SS~007 5", new Float(0.11));
		othersScores.put("SS~007 6", new Float(0.13));
		othersScores.put("SS~007 7", new Float(0.16));
		othersScores.put("SS~007 8", new Float(0.18));
		othersScores.put("SS~007 9", new Float(0.2));
		
		othersScores.put("SS~008 1", new Float(0.02));
		othersScores.put("SS~008 2", new Float(0.04));
		othersScores.put("SS~008 3", new Float(0.07));
		othersScores.put("SS~008 4", new Float(0.09));
		othersScores.put("SS~008 5", new Float(0.11));
		othersScores.put("SS~008 6", new Float(0.13));
		othersScores.put("SS~008 7", new Float(0.16));
		othersScores.put("SS~008 8", new Float(0.18));
		othersScores.put("SS~008 9", new Float(0.2));

		othersScores.put("SS~009 1", new Float(0.02));
		othersScores.put("SS~009 2", new Float(0.04));
		othersScores.put("SS~009 3", new Float(0.07));
		othersScores.put("SS~009 4", new Float(0.09));
		othersScores.put("SS~009 5", new Float(0.11));
		othersScores.put("SS~009 6", new Float(0.13));
		othersScores.put("SS~009 7", new Float(0.16));
		othersScores.put("SS~009 8", new Float(0.18));
		othersScores.put("SS~009 9", new Float(0.2));
		
		othersScores.put("SS~00A 1", new Float(0.02));
		othersScores.put("SS~00A 2", new Float(0.04));
		othersScores.put("SS~00A 3", new Float(0.07));
		othersScores.put("SS~00A 4", new Float(0.09));
		othersScores.put("SS~00A 5", new Float(0.11));
		othersScores.put("SS~00A 6", new Float(0.13));
		othersScores.put("SS~00A 7", new Float(0.16));
		othersScores.put("SS~00A 8", new Float(0.18));
		othersScores.put("SS~00A 9", new Float(0.2));
		
		chatScores.put("ca 1", new Float(0.5));
		chatScores.put("cb 1", new Float(0.33));
		chatScores.put("cz 0", new Float(0.0));
		chatScores.put("cz 1", new Float(0f));
	
	}
	

	public ContentRating(){
	}

	/**
	 * Each scheme is searched on its own, and only its first match is used. A string carrying both
	 * an ICRA and an RSAC label is scored by both. The setters then keep the larger value per
	 * category rather than adding the two.
	 */
	public ContentRating(String metaAttributes) {
		Matcher preMatch = icraPattern.matcher(metaAttributes);
		if(preMatch.find()){
			// Group 5 is the descriptor run without the surrounding parentheses, e.g. "na 1 nb 1
			// vz 1".
			String descriptorName = preMatch.group(5);
			addScores(descriptorName, icraDescriptorRegex);
		}
		
		// The matcher variable is reused for RSAC and SafeSurf. preMatch above serves the same
		// purpose for ICRA.
		Matcher matcher = rsacPattern.matcher(metaAttributes);
		if(matcher.find()){
			String descriptorName = matcher.group(5);
			addScores(descriptorName, rsacDescriptorRegex);
		}
		
		matcher = safeSurfPattern.matcher(metaAttributes);
		if(matcher.find()){
			String descriptorName = matcher.group(5);
			addScores(descriptorName, safeSurfDescriptorRegex);
		}
	}

	/**
	 * This keeps the maximum. If ICRA gives sex 0.25 and RSAC gives 0.3, sex ends at 0.3. If the
	 * calls come the other way round, it still ends at 0.3.
	 */
	public void setSex(float sex){
		if(sex > this.sex){
			this.sex = sex;
		}
	}

	public void setViolence(float violence){
		if(violence > this.violence){
			this.violence = violence;
		}
	}

	public void setLanguage(float language){
		if(language > this.language){
			this.language = language;
		}
	}

	public void setChat(float chat){
		if(chat > this.chat){
			this.chat = chat;
		}
	}

	public void setOthers(float others){
		if(others > this.others){
			this.others = others;
		}
	}

	public float getChat() {
		return chat;
	}

	public float getLanguage() {
		return language;
	}

	public float getSex() {
		return sex;
	}

	public float getOthers() {
		return others;
	}

	public float getViolence() {
		return violence;
	}

	// only categories 0 (sex) and 4 (violence) are reported, all others give -1
	public float getRating(int category){
		switch (category) {
		case 0:
			return sex;

		case 4:
			return violence;

		case 1:
		case 2:
		case 3:
		default:
			return -1;
		}
	}
	
	/**
	 * The five categories are always written in a fixed order, tab-separated with a trailing tab.
	 * Unset values print as -1.0.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("sex: ");
		sb.append(sex);
		sb.append("\t");
		
		sb.append("violence: ");
		sb.append(violence);
		sb.append("\t");

		sb.append("language: ");
		sb.append(language);
		sb.append("\t");

		sb.append("chat: ");
		sb.append(chat);
		sb.append("\t");

		sb.append("others: ");
		sb.append(others);
		sb.append("\t");

		return sb.toString();
	}

	/**
	 * Scores every category against one scheme's descriptor block, using that scheme's descriptor
	 * regex to split it.
	 */
	private void addScores(String webdocDescriptorName, String descriptorRegex){
		
		float sexScores = sumScores(descriptorRegex, webdocDescriptorName, ContentRating.sexScores);
		// Only a positive sum is passed on. A zero sum leaves the field at -1, or at whatever a
		// previous scheme set.
		if(sexScores > 0){
			setSex(sexScores);
		}
		
		float violenceScores = sumScores(descriptorRegex, webdocDescriptorName, ContentRating.violenceScores);
		if(violenceScores > 0){
			setViolence(violenceScores);
		}
		
		float languageScores = sumScores(descriptorRegex, webdocDescriptorName, ContentRating.languageScores);
		if(languageScores > 0){
			setLanguage(languageScores);
		}
		
		float chatScores = sumScores(descriptorRegex, webdocDescriptorName, ContentRating.chatScores);
		if(chatScores > 0){
			setChat(chatScores);
		}
		
		float othersScores = sumScores(descriptorRegex, webdocDescriptorName, ContentRating.othersScores);
		if(othersScores > 0){
			this.setOthers(othersScores);
		}
	}

	/**
	 * Sums the table values of every descriptor that patternString finds in webdocDescriptorName.
	 * Example with the ICRA regex and "na 1 nb 1 vz 1" on the sex table: "na 1" gives 0.16, "nb 1"
	 * gives 0.09, and "vz 1" is not a sex key. The result is about 0.25.
	 */
	private float sumScores(String patternString, String webdocDescriptorName, HashMap<String, Float> mapper){
		float sum = 0f;
		// The pattern is compiled again on every call. With five categories, addScores compiles it
		// five times per scheme.
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(webdocDescriptorName);
		while(matcher.find()){
			// The trim drops the optional leading whitespace the regex may include. For example, "
			// nb 1" becomes "nb 1", which matches the key.
			String group = matcher.group().trim();
			if(mapper.containsKey(group)){
				sum += mapper.get(group).floatValue();
			}
		}
		// A block with no descriptors known to this table returns 0.
		return sum;
	}

	
}
