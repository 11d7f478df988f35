/*
 * Keeps a static two-way mapping between numeric ids and NetworkObject classes. ObjectWriter looks
 * up a class's id to tag an object, and ObjectReader looks up the class for an id to instantiate
 * it. register fills both maps, and both sides need the same registrations before objects are
 * serialized.
 */
package as.you.wish.net.serial;

import java.util.HashMap;

public class TypeRegistry {

	private static HashMap<Integer, Class<? extends NetworkObject>> idToClass = 
			new HashMap<Integer, Class<? extends NetworkObject>>();
	private static HashMap<Class<? extends NetworkObject>, Integer> classToId = 
			new HashMap<Class<? extends NetworkObject>, Integer>();

	public static void register(int id, Class<? extends NetworkObject> objectClass) {
		Class<?> existingType = idToClass.get(id);
		// Registering the same class again under the same id is allowed. Giving a used id to a
		// different class throws.
		if (existingType != null && existingType != objectClass)
			throw new IllegalArgumentException("Type " + id + " cannot be assigned with " + objectClass
					+ " as it is already assigned to " + existingType);
		idToClass.put(id, objectClass);
		classToId.put(objectClass, id);
	}

	public static Class<? extends NetworkObject> classForId(int id) {
		return idToClass.get(new Integer(id));
	}

	// Returns 0 for unregistered classes.
	public static int idOf(Class<? extends NetworkObject> objectClass) {
		// 0 serves as the "not registered" result that ObjectWriter checks for.
		int id = 0;
		Integer idObj = classToId.get(objectClass);
		if (idObj != null)
			id = idObj.intValue();
		return id;
	}
}
