package as.you.app.home.profiles.model;

import as.you.wish.net.serial.NetworkObject;

/**
 * Super class for items which require a name.
 *
 */
public abstract class NamedItem implements NetworkObject, Cloneable {
  private static final String EMPTY_NAME = "";

  private String name = EMPTY_NAME;

  public NamedItem() {
  }

  public NamedItem(String _name) {
    setName(_name);
  }

  /**
   * Returns a shallow copy of this instance.
   * For the precise meaning of "shallow copy" see "Object.clone()"
   */
  public Object copy() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      throw new RuntimeException("Could not clone user data object " + this, ex);
    }
  }

  /**
   * Changes the name.
   *
   * @param _name
   */
  public void setName(String _name) {
    name = _name;
  }

  /**
   * Returns the name.
   *
   * @return the name of the item
   */
  public String getName() {
    return name;
  }

}
