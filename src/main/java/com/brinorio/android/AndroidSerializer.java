/*
 * Converts view state, queries and items to and from Android Bundles, so that a view can be
 * rebuilt after its activity restarts or when an intent launches it. put and get map a schema
 * Type's value class to a matching Bundle entry. bundleQuery and unbundleQuery flatten a query
 * into named strings, ints and a JSON argument list. bundleItem and unbundleItem write each
 * reachable item once into a shared "objects" bundle keyed by id, and store references as ids.
 * bundleViewState and unbundleViewState combine these for a view's variables, and loadViewInstance
 * chooses between saved state, intent parameters and the main view.
 */
package com.brinorio.android;

import android.content.Intent;
import android.os.Bundle;

import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.ObjectStore;
import com.brinorio.data.Query;
import com.brinorio.log.Logger;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.Parser;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class AndroidSerializer {

	public static final Logger log = Logger.get("AndroidSerializer");
	
	/**
	 * A null value writes nothing, so get later returns null because the key is absent. Value
	 * classes come first, then type kinds, and a value matching no branch writes nothing. Dates
	 * are stored as epoch milliseconds and UUIDs as strings.
	 */
	public static void put(Bundle bundle, Type<?> type, String name, Object value) {
		if(value == null) return;
		Class<?> cl = type.getValueClass();
		if(cl.equals(Integer.class)) {
			bundle.putInt(name, (Integer)value);
		} else if(cl.equals(UUID.class)) {
			bundle.putString(name, value.toString());
		} else if(cl.equals(String.class)) {
			bundle.putString(name, (String)value);
		} else if(cl.equals(Float.class)) {
			bundle.putFloat(name, (Float)value);
		} else if(cl.equals(Boolean.class)) {
			bundle.putBoolean(name, (Boolean)value);
		} else if(cl.equals(Double.class)) {
			bundle.putDouble(name, (Double)value);
		} else if(cl.equals(Date.class)) {
			bundle.putLong(name, ((Date)value).getTime());
		} else if(cl.equals(Location.class)) {
			putLocation(bundle, name, (Location)value);
		} else if(type instanceof ObjectType) {
			Item item = (Item)value;
			bundle.putString(name, item.getId().toString());
		} else if(type instanceof QueryType) {
			Query query = (Query)value;
			bundle.putBundle(name, bundleQuery(query));
		} else if(cl.equals(Set.class) && 
				type instanceof MultipleChoiceIntegerType) {
			@SuppressWarnings("unchecked")
			Set<Integer> s = (Set<Integer>)value;
			int[] ints = ((MultipleChoiceIntegerType)type).toIntArray(s);
			bundle.putIntArray(name, ints);
		} else if(cl.equals(Set.class) && 
				type instanceof MultipleChoiceStringType) {
			@SuppressWarnings("unchecked")
			Set<String> s = (Set<String>)value;
			String[] strings = ((MultipleChoiceStringType)type).toStringArray(s);
			bundle.putStringArray(name, strings);
		}
	}

	/**
	 * The five doubles are written in a fixed order that getLocation reads back by index. The
	 * timestamp goes under a separate key formed by appending "$timestamp" to the name.
	 */
	public static void putLocation(Bundle bundle, String name,
			Location value) {
		if(value == null) return;
		bundle.putDoubleArray(name, 
				new double[] { 
					value.getLatitude(), 
					value.getLongitude(), 
					value.getAltitude(),
					value.getHorizontalAccuracy(),
					value.getVerticalAccuracy()
		});
		bundle.putLong(name + "$timestamp", value.getTimestamp());
	}

	public static Location getLocation(Bundle bundle, String name) {
		double[] a = bundle.getDoubleArray(name);
		if(a == null) return null;
		// A missing timestamp defaults to the current time. Altitude and the two accuracies are
		// narrowed back to float.
		long time = bundle.getLong(name + "$timestamp", System.currentTimeMillis());
		return new Location(a[0], a[1], (float)a[2], (float)a[3], (float)a[4], time);
	}

	/**
	 * The store is kept as a flag (see setStore), and the filter as its expression text plus a
	 * JSON array of arguments. The foreign id and relationship name are written only when the
	 * query has a relationship, and unbundleQuery uses their presence to choose its constructor.
	 */
	public static Bundle bundleQuery(Query query) {
		Bundle bundle = new Bundle();
		bundle.putString("object_type", query.getType().getName());
		bundle.putStringArray("sort_attributes", query.getSortAttributes());
		bundle.putInt("limit", query.getLimit());
		setStore(query.getStoreAdapter().getStore(), bundle);
		Relationship rel = query.getForeignRelationship();
		if(rel != null) {
			bundle.putString("foreign_id", query.getForeignId().toString());
			bundle.putString("relationship", rel.getName());
		}
		if (query.getFilter()!= null) {
			bundle.putString("filter", query.getFilter().getExpression().toString());
			bundle.putString("filter_arguments", new JSONArray(query.getFilter().getArguments()).toString());
		}
		return bundle;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T get(Bundle bundle, Type<T> type, String name) {
		// Returning null for an absent key matters because the primitive getters below would
		// otherwise read a missing value as 0 or false.
		if(!bundle.containsKey(name)) return null;
		Object o = null;
		Class<?> cl = type.getValueClass();
		if(cl.equals(Integer.class)) {
			o = type.cast(bundle.getInt(name));
		} else if(cl.equals(UUID.class)) {
			String s = bundle.getString(name);
			o = type.cast(UUID.from(s));
		} else if(cl.equals(String.class)) {
			o = type.cast(bundle.getString(name));
		} else if(cl.equals(Float.class)) {
			o = type.cast(bundle.getFloat(name));
		} else if(cl.equals(Boolean.class)) {
			o = type.cast(bundle.getBoolean(name));
		} else if(cl.equals(Double.class)) {
			o = type.cast(bundle.getDouble(name));
		} else if(cl.equals(Date.class)) {
			// Long.MIN_VALUE is a sentinel for a missing or non-long entry, which leaves the
			// result null instead of giving a bogus date.
			long l = bundle.getLong(name, Long.MIN_VALUE);
			if (l != Long.MIN_VALUE) {
				o = type.cast(new Date(l));
			}
		} else if(cl.equals(Location.class)) {
			o = type.cast(getLocation(bundle, name));
		} else if(type instanceof MultipleChoiceIntegerType) { 
			int[] ints = bundle.getIntArray(name);
			o = type.cast(MultipleChoiceIntegerType.create(ints));
		} else if(type instanceof MultipleChoiceStringType) {
			String[] s = bundle.getStringArray(name);
			o = type.cast(MultipleChoiceStringType.create(s));
		}
		return (T)o;
	}
	
	private static ObjectStore getStore(ApplicationInstance app, Bundle bundle) {
		// A flag of 1 selects the temporary store, and 0 or a missing flag selects the main store.
		int i = bundle.getInt("store", 0);
		return i == 0 ? app.getStore() : app.getTemporaryStore();
	}
	
	private static void setStore(ObjectStore store, Bundle bundle) {
		// A MemoryObjectStore is recorded as 1 and any other store as 0, matching getStore.
		bundle.putInt("store",  store instanceof MemoryObjectStore ? 1 : 0);
	}
	
	public static Query unbundleQuery(ApplicationInstance app, Bundle query) {
		if(query == null) return null;
		ObjectStore store = getStore(app, query);
		// The object type is resolved from the store the flag selects, so the flag must be read
		// first.
		ObjectType type = store.getObjectType(query.getString("object_type"));
		String[] sortAttributes = query.getStringArray("sort_attributes");
		int limit = query.getInt("limit");
		BoundExpression filter = null;
		String filterString = query.getString("filter");
		if (filterString != null) {
			// If parsing the filter or its JSON arguments fails, the error is only logged and the
			// query is rebuilt without a filter. The arguments come back as org.json parsed them,
			// not necessarily as their original Java types.
			try {
				Expression expression = Parser.parse(type, filterString);
				JSONArray json = new JSONArray(query.getString("filter_arguments"));
				List<Object> objects = new ArrayList<Object>();
				for (int i=0; i < json.length(); i++) {
					objects.add(json.get(i));
				}
				filter = new BoundExpression(expression, objects);
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		String relName = query.getString("relationship");
		if(relName != null) {
			Relationship rel = type.getRelationship(relName);
			UUID foreignId = UUID.from(query.getString("foreign_id"));
			return new Query(store, type, filter, sortAttributes, limit, foreignId, rel);
		}
		return new Query(store, type, filter, sortAttributes, limit);
	}
	
	/**
	 * Registering the key in saved before recursing stops cycles: if A refers to B and B to A, the
	 * second visit to A returns A's id without bundling it again. Only the attribute and
	 * relationship updates the item reports are written, not a full snapshot.
	 */
	protected static String bundleItem(Bundle objects, Map<Item, String> saved, Item item) {
		if(item == null) return null;
		String key;
		if(saved.containsKey(item)) { // already bundled
			key = saved.get(item);
		} else {
			key = item.getId().toString();
			saved.put(item, key); // save before we intern recursively
			Bundle bundle = new Bundle();
			bundle.putString("id", item.getId().toString());
			bundle.putString("type", item.getTypeName());
			bundle.putBoolean("persisted", item.isPersisted());
			setStore(item.getObjectStore(), bundle);
			Bundle atts = new Bundle();
			Map<String, Object> values = item.getAttributeUpdates();
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				String aName = entry.getKey();
				Object v = entry.getValue();
				put(atts, item.getType().getAttributeType(aName), aName, v);
			}
			bundle.putBundle("attributes", atts);
			
			Bundle rels = new Bundle();
			
			Map<String, Item> relations = item.getRelationshipUpdates();
			for (Map.Entry<String, Item> entry: relations.entrySet()) {
				String rName = entry.getKey();
				Item child = entry.getValue();
				// Each related item is bundled into the same objects bundle and referred to by its
				// id; a null child gives a null id.
				String childId = bundleItem(objects, saved, child);
				rels.putString(rName, childId);
			}
			
			bundle.putBundle("relationships", rels);
			objects.putBundle(key, bundle);
		}
		return key;
	}
	
	/**
	 * Names that the item's type doesn't know are skipped, and a failed set is logged, so one bad
	 * value doesn't stop the rest from loading.
	 */
	private static void unbundleAttributes(Bundle atts, Item item) {
		ObjectType type = item.getType();
		for (String name: atts.keySet()) {
			Type<?> st = type.getAttributeType(name);
			if (st != null) {
				Object value = AndroidSerializer.get(atts, st, name);
				try {
					item.set(name, value);
				} catch (ScriptError e) {
					log.error(e);
				}
			}
		}		
	}
	
	/**
	 * This is the reverse of bundleItem. A persisted item with an id is fetched from its store;
	 * any other item is created again under the same id. The id is registered in loaded before
	 * recursing, so cycles and shared references resolve to one instance. A failed lookup is
	 * cached as null, so later references to that id also return null.
	 */
	protected static Item unbundleItem(Bundle objects, Map<String, Item> loaded, 
			ApplicationInstance instance, String id) {
		if(id == null) return null;
		if(loaded.containsKey(id)) { // already dealt with
			return loaded.get(id);
		} 
		
		Bundle bundle = objects.getBundle(id);
		ObjectStore store = getStore(instance, bundle);
		UUID uuid = UUID.from(bundle.getString("id"));
		String type = bundle.getString("type");
		boolean persisted = bundle.getBoolean("persisted");
		Item item;
		if(uuid != null && persisted) {
			item = store.get(type, uuid);
		} else {
			item = store.create(type, uuid);
		}
		loaded.put(id, item); // save before we bind recursively
		if(item == null) return null;
		Bundle attributes = bundle.getBundle("attributes");
		unbundleAttributes(attributes, item);
		Bundle relationships = bundle.getBundle("relationships");
		for (String name: relationships.keySet()) {
			String childId = relationships.getString(name);
			Item child = unbundleItem(objects, loaded, instance, childId);
			// Related items are attached only after the item's own attributes are restored.
			item.setLeft(name, child);
		}
		return item;
	}
	
	/**
	 * Stores the view's path and tag. Object variables become ids into a shared objects bundle,
	 * and every other variable, queries included, goes through put. The identity map makes each
	 * item instance be bundled once even when several variables hold it.
	 */
	public static Bundle bundleViewState(ViewInstance instance) {
		Bundle bundle = new Bundle();
		bundle.putString("com.brinorio.view.name", instance.getView().getPath());
		bundle.putString("tag", instance.getTag());
		Bundle values = new Bundle();
		Bundle objects = new Bundle();
		View view = instance.getView();
		IdentityHashMap<Item, String> saved = new IdentityHashMap<Item, String>();
		for (String name: view.getAllVariableNames()) {
			Type<?> type = view.getVariableType(name);
			Object value = instance.get(name);
			if (type instanceof ObjectType) {
				String key = bundleItem(objects, saved, (Item)value);
				values.putString(name, key);
			} else {
				put(values, type, name, value);
			}
		}
		bundle.putBundle("variables", values);
		bundle.putBundle("objects", objects);
		return bundle;
	}
	
	public static ViewInstance unbundleViewState(Bundle bundle, ApplicationInstance instance) throws IOException {
		String name = bundle.getString("com.brinorio.view.name");
		View view = instance.getApplication().getView(name);
		ViewInstance viewInstance = new ViewInstance(instance, view);
		Bundle values = bundle.getBundle("variables");
		Bundle objects = bundle.getBundle("objects");
		String tag = bundle.getString("tag");
		viewInstance.setTag(tag);
		// One map covers all variables, so an item held by several variables comes back as a
		// single shared instance.
		Map<String, Item> saved = new HashMap<String, Item>();
		for (String variable: view.getAllVariableNames()) {
			Type<?> type = view.getVariableType(variable);
			if (type instanceof ObjectType) {
				String key = values.getString(variable);
				Item result = unbundleItem(objects, saved, instance, key);
				viewInstance.set(variable, result);
			} else if (type instanceof QueryType) {
				// Query variables were written by put as a nested bundle, so they are read back
				// with getBundle.
				Bundle q = values.getBundle(variable);
				viewInstance.set(variable, unbundleQuery(instance, q));
			} else {
				Object value = get(values, type, variable); 
				viewInstance.set(variable, value);
			}
		}
		return viewInstance;
	}

	/**
	 * Restores a saved view when there is saved state, otherwise builds the view named in the
	 * intent from its parameters, and otherwise opens the application's main view.
	 */
	public static ViewInstance loadViewInstance(Intent launchedIntent, Bundle savedInstanceState, ApplicationInstance instance) throws IOException {
		Application application = instance.getApplication();
		ViewInstance viewInstance;
		if (savedInstanceState != null) {
			// not our first rodeo
			viewInstance = unbundleViewState(savedInstanceState.getBundle("com.brinorio.view.state"), instance);
			viewInstance.setInitialized(true);
		} else if (launchedIntent.hasExtra("com.brinorio.view.name")) {
			// launch the view named in the intent
			String viewName = launchedIntent.getStringExtra("com.brinorio.view.name");
			View view = application.getView(viewName);
			viewInstance = new ViewInstance(instance, view);
			// Parameters are read by name from the intent's parameter bundle, using each
			// parameter's declared type to decide how.
			Bundle args = launchedIntent.getBundleExtra("com.brinorio.view.parameters");
			for (String name: view.getParameters()) {
				Type<?> vt = view.getVariableType(name);
				if (vt instanceof ObjectType) {
					// An item parameter arrives as an id string and is looked up through the view
					// instance; if UUID.from yields null, the variable is left unset.
					UUID uuid = UUID.from(args.getString(name));
					if (uuid != null) {
						Item item = viewInstance.getItem(((ObjectType)vt).getName(), uuid);
						viewInstance.set(name, item);
					}
				} else if (vt instanceof QueryType) {
					viewInstance.set(name, unbundleQuery(instance, args.getBundle(name)));
				} else {
					Object value = get(args, vt, name);
					viewInstance.set(name, value);
				}
			}
		} else {
			// our first rodeo: launch main
			View view = application.getMainView();
			viewInstance = new ViewInstance(instance, view);
		}
		return viewInstance;
	}
}
