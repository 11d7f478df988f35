package as.you.wish.h.b;

import java.util.HashMap;

/**
 * The registry to manage network serialized classes
 * <p>
 * Used by ObjectReader/ObjectWriter classes to associate some ClassId to a class when
 * writing/reading NetworkObject objects
 * </p>
 * 
 * 
 */
public class TypeRegistry {
	
	
	private static HashMap<Integer, Class<? extends NetworkObject>> idToClass = new HashMap<>();
	private static HashMap<Class<? extends NetworkObject>, Integer> classToId = new HashMap<>();

	/**
	 * Associate an id and a class in the registry
	 * 
	 * @param id
	 *            The id
	 * @param type
	 *            The type of class
	 */
	public static void register(final int id, final Class<? extends NetworkObject> type) {
		Class<?> c = idToClass.get(id);
		if (null != c && c != type)
			throw new IllegalArgumentException("Type " + id + " cannot be assigned with " + type
					+ " as it is already assigned to " + c);
		idToClass.put(id, type);
		classToId.put(type, id);
	}

	/**
	 * Return the Class associated to the given id
	 * 
	 * @param id Id of the class to get
	 * @return The corresponding Java class
	 */
	public static Class<? extends NetworkObject> classForId(int id) {
		return idToClass.get(new Integer(id));
	}

	/**
	 * Return the Id associated to the given class
	 * 
	 * @param c The class
	 * @return The corresponding id
	 */
	public static int idOf(final Class<? extends NetworkObject> c) {
		Integer val = classToId.get(c);
		return null != val ? val : 0;
	}
}
