/*
 * Plain holder for one category from the definition data: code, name and a numeric id that is also
 * its slot in the category array.
 */
package as.you.d.j;

public class Category {
	private int id;
	private String code;
	private String name;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
