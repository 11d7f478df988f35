/*
 * Plain data holder for one category read from the definition file: its slot in the category
 * table, its unique code and its display name.
 */
package as.you.core.dictionary;

public class Category
{
  private int index;
  private String code;
  private String name;

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public String getCode()
  {
    return code;
  }

  public void setCode(String code)
  {
    this.code = code;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

}
