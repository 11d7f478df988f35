/*
 * Holds an ordered list of text lines; the copy constructor copies entries into its own list,
 * while getLines and setLines share the list object itself.
 */
package as.you.wish.words;

import java.util.ArrayList;
import java.util.List;

public class LineList {

	private List<String> lines = new ArrayList<String>();

	public LineList() {
	}
	
	public LineList(LineList in) {
		this();
		lines.addAll(in.getLines());
	}

	public List<String> getLines() {
		return lines;
	}

	public int size() {
		return lines.size();
	}

	public boolean isEmpty() {
		return lines.isEmpty();
	}

	public void add(String s) {
		this.lines.add(s);
	}

	public void setLines(List<String> lines) {
		this.lines = lines;
	}

	public String get(int i) {
		return lines.get(i);
	}
	
	@Override
	public String toString() {
		String result = "";
		// Every line, the last too, ends in CR LF, so lines "a" and "b" give "a\r\nb\r\n".
		for (String line : lines)
			result += line + "\r\n";
		return result;
	}
	
	public boolean contains(String s) {
		return lines.contains(s);
	}
	
}
