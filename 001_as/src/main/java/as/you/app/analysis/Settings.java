package as.you.app.analysis;

public class Settings implements Cloneable {
  /**
   * -1 marks a value as unset, so storing -1 through a setter brings back the getter's default
   * instead of keeping -1.
   */
  public static final int UNSET = -1;
  
  private int width = UNSET;
  
  private int height = UNSET;
  
  private int depth = UNSET;
  
  private int margin = UNSET;
  
  public Settings() {
    
  }
  
  public int getHeight() {
    // Unlike the other getters, this default is a fixed constant rather than a value from
    // as.you.c.c.Settings.
    if (UNSET == height)
      return 0x1B000F;
    return height;
  }
  
  public void setHeight(int height) {
    this.height = height;
  }
  
  /**
   * The default is read from as.you.c.c.Settings on every call, not captured, so changes there
   * show through until a value is set here.
   */
  public int getWidth() {
    if (UNSET == width)
      return as.you.c.c.Settings.getMinWords();
    return width;
  }
  
  public void setWidth(int width) {
    this.width = width;
  }
  
  public int getDepth() {
    if (UNSET == depth)
      return as.you.c.c.Settings.getThreshold();
    return depth;
  }
  
  public void setDepth(int depth) {
    this.depth = depth;
  }
  
  public int getMargin() {
    if (UNSET == margin)
      return as.you.c.c.Settings.getAnalyseModeCode();
    return margin;
  }
  
  public void setMargin(int margin) {
    this.margin = margin;
  }
  
  /**
   * Level is fixed at 4 and has no setter.
   */
  public int getLevel() {
    return 0x4;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
