/*
 * Maps integer ids to values and to display names in two parallel maps. register refuses an id
 * that is already in use and replace refuses an id that is not yet used, so both maps always
 * change together.
 */
package as.you.engine.filter.pipeline;

import java.util.HashMap;

class IdNameRegistry<T> {

   private HashMap<Integer, T> values = new HashMap<Integer, T>();
   private HashMap<Integer, String> names = new HashMap<Integer, String>();

   /**
    * Unknown ids yield the placeholder <undefined> instead of null.
    */
   public String getName(int mask) {
      String stage = names.get(new Integer(mask));
      return (stage != null) ? stage : "<undefined>";
   }

   public T get(int mask) {
      return values.get(new Integer(mask));
   }

   public void register(T stage, int mask, String description) {
      if (values.containsKey(mask)) {
         throw new IllegalArgumentException("Value already used by "+values.get(mask));
      }
      values.put(mask, stage);
      names.put(mask, description);
   }

   public void replace(T stage, int mask, String description) {
      if (values.containsKey(mask)) {
         values.put(mask, stage);
         names.put(mask, description);
      }
      else {
         throw new IllegalArgumentException("Value currently unused. Could not overwrite");
      }
   }
}
