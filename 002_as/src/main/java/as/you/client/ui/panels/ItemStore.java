/*
 * Holds named items in a name-sorted TreeMap for a feature. getCurrent reads the entry under
 * defaultKey, which subclasses may change, while getDefaultItem always reads the literal
 * "general.default" entry; createItem copies that entry and renames the copy, and throws
 * NullPointerException if the entry is absent.
 */
package as.you.client.ui.panels;

import app.killer.ProfileStore;
import as.you.app.home.profiles.model.NamedItem;
import as.you.b.b.Feature;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ItemStore<T extends NamedItem> extends Feature
{
	protected TreeMap<String, T> items;
	protected String defaultKey = "general.default";
	protected List<T> list;

	protected List<T> getAll()
	{
		return ProfileStore.listValues(items);
	}

	public Map<String, T> getItems()
	{
		return items;
	}

	public List<T> getList()
	{
		return list;
	}

	@SuppressWarnings("unchecked")
	protected T getCurrent()
	{
		return (T) items.get(defaultKey);
	}

	protected T createItem(String name)
	{
		@SuppressWarnings("unchecked")
		T def = (T) getDefaultItem().copy();
		def.setName(name);
		return def;
	}

	protected T getDefaultItem()
	{
		return getItem("general.default");
	}

	protected T getItem(String name)
	{
		return items.get(name);
	}
}
