// Stand-in for the framework's data layer: the cache of query results. Results live in memory;
// those queried with the persist option are also kept as their raw server answers in private
// preferences, so loadCache() can bring them back after a restart.
package com.sap.mobile.meps.core.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sap.mobile.lib.sdmparser.ISDMODataSchema;
import com.sap.mobile.lib.sdmparser.ISDMODataServiceDocument;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.DataCollectionItem;
import com.sap.mobile.meps.core.data.entities.EntityBase;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheHandler {
	private static final String STORE = "entity_cache";

	private static final class Entry {
		final EntityDescriptor descriptor;
		final EntityBase entity;

		Entry(EntityDescriptor descriptor, EntityBase entity) {
			this.descriptor = descriptor;
			this.entity = entity;
		}
	}

	private static final Map<String, Entry> memory = new HashMap<String, Entry>();

	/** Replaces the memory cache by the persisted results. */
	public static synchronized void loadCache() {
		memory.clear();
		for (Map.Entry<String, ?> stored : store().getAll().entrySet()) {
			try {
				JSONObject json = new JSONObject((String) stored.getValue());
				EntityDescriptor descriptor = EntityManager.descriptorOf(json);
				memory.put(stored.getKey(), new Entry(descriptor,
						EntityManager.parse(descriptor, json.getString("body"))));
			} catch (Exception e) {
				AppContext.getLogger().e("CacheHandler", "dropping unreadable cache entry " + stored.getKey());
			}
		}
	}

	/** Drops every cached result, in memory and persisted. */
	public static synchronized void clear() {
		memory.clear();
		store().edit().clear().commit();
	}

	/** Drops every cached result of the collection and of its items. */
	public static synchronized void removeCollectionItems(String collectionId, boolean memoryOnly) {
		SharedPreferences.Editor editor = store().edit();
		Iterator<Map.Entry<String, Entry>> it = memory.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Entry> e = it.next();
			if (collectionId.equals(e.getValue().descriptor.getCollectionId())) {
				it.remove();
				if (!memoryOnly) {
					editor.remove(e.getKey());
				}
			}
		}
		editor.commit();
	}

	/** Removes one item from every cached result of its collection. */
	public static synchronized void removeCollectionItem(String collectionId, String itemId) {
		memory.remove(itemId);
		for (Map.Entry<String, Entry> e : memory.entrySet()) {
			if (collectionId.equals(e.getValue().descriptor.getCollectionId())
					&& e.getValue().entity instanceof DataCollection) {
				Iterator<?> items = ((DataCollection<?>) e.getValue().entity).getItems().iterator();
				while (items.hasNext()) {
					if (itemId.equals(((DataCollectionItem) items.next()).getCollectionItemId())) {
						items.remove();
						// the persisted answer still holds the item
						store().edit().remove(e.getKey()).commit();
					}
				}
			}
		}
	}

	public static synchronized ISDMODataSchema getMetadata() {
		Entry e = memory.get(EntityDescriptor.Metadata.getCacheKey());
		return e == null ? null : ((EntityManager.MetadataEntity) e.entity).schema;
	}

	public static synchronized ISDMODataServiceDocument getServiceDocument() {
		Entry e = memory.get(EntityDescriptor.ServiceDoc.getCacheKey());
		return e == null ? null : ((EntityManager.ServiceDocumentEntity) e.entity).document;
	}

	/** The cached result for the descriptor, or null. An item is also found in its collection's results. */
	static synchronized EntityBase get(EntityDescriptor descriptor) {
		Entry e = memory.get(descriptor.getCacheKey());
		if (e != null && e.descriptor.getPath().equals(descriptor.getPath())
				&& e.descriptor.getEntityType() == descriptor.getEntityType()) {
			return e.entity;
		}
		if (descriptor.getEntityType() != EntityDescriptor.EntityType.CollectionItem) {
			return null;
		}
		for (Entry c : memory.values()) {
			if (c.entity instanceof DataCollection
					&& descriptor.getCollectionId().equals(c.descriptor.getCollectionId())) {
				for (Object item : ((DataCollection<?>) c.entity).getItems()) {
					if (descriptor.getPath().equals(((DataCollectionItem) item).getCollectionItemId())
							&& descriptor.getItemClass().isInstance(item)) {
						return (EntityBase) item;
					}
				}
			}
		}
		return null;
	}

	/** The cached result of the descriptor's collection, whatever its filter, or null. */
	static synchronized EntityBase getCollection(EntityDescriptor descriptor) {
		Entry e = memory.get(descriptor.getCacheKey());
		return e != null && e.descriptor.getEntityType() == EntityDescriptor.EntityType.Collection ? e.entity : null;
	}

	static synchronized void put(EntityDescriptor descriptor, EntityBase entity, String body, boolean persist) {
		memory.put(descriptor.getCacheKey(), new Entry(descriptor, entity));
		if (persist) {
			try {
				store().edit().putString(descriptor.getCacheKey(),
						EntityManager.jsonOf(descriptor).put("body", body).toString()).commit();
			} catch (Exception e) {
				AppContext.getLogger().e("CacheHandler", "cannot persist " + descriptor.getCacheKey());
			}
		}
	}

	/** Drops the memory cache only. */
	static synchronized void clearMemory() {
		memory.clear();
	}

	private static SharedPreferences store() {
		return AppContext.getAppContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}
}
