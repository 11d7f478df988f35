/*
 * Maps integer selectors to instances and descriptions in two HashMaps that register and replace
 * always write together. register accepts only an unused selector, and replace accepts only one
 * already in use; each throws IllegalArgumentException otherwise.
 */
package as.you.app.analysis.tree;

import java.util.HashMap;

class NumberedRegistry<T> {
  private HashMap<Integer, T> values = new HashMap<Integer, T>();;
  private HashMap<Integer, String> descriptions = new HashMap<Integer, String>();;

  public String describe(int selector) {
    String description = descriptions.get(new Integer(selector));
    // An unknown selector describes as "<undefined>", while get returns null for it.
    return description != null ? description : "<undefined>";
  }

  public T get(int selector) {
    return values.get(new Integer(selector));
  }

  public void register(T instance, int selector, String description) {
    if (values.containsKey(selector)) {
     // The message names the instance already holding the selector, through its toString.
     throw new IllegalArgumentException("Value already used by "+ values.get(selector));
    } else {
      values.put(selector, instance);
      descriptions.put(selector, description);
    }
  }

  public void replace(T instance, int selector, String description) {
    if (!values.containsKey(selector)) {
      throw new IllegalArgumentException("Value currently unused. Could not overwrite");
    } else {
      values.put(selector, instance);
      descriptions.put(selector, description);
    }
  }
}
