// Stand-in for the framework's data layer: what one query step asks for (service document, metadata, an entity set with
// its filter, or one entity) and the class its items are read into.
package com.sap.mobile.meps.core.data;

import com.sap.mobile.meps.core.data.entities.DataCollectionItem;

public class EntityDescriptor {
	public enum EntityType {
		ServiceDoc, Metadata, Collection, CollectionItem
	}

	public static final EntityDescriptor ServiceDoc = new EntityDescriptor(EntityType.ServiceDoc, "", "", null);
	public static final EntityDescriptor Metadata = new EntityDescriptor(EntityType.Metadata, "$metadata", "", null);

	private final EntityType type;
	private final String collectionId;
	/** The filter ("?$filter=...") of a collection, the item id of an item. */
	private final String path;
	private final Class<? extends DataCollectionItem> itemClass;
	private boolean filterInCollectionId;

	private EntityDescriptor(EntityType type, String collectionId, String path,
			Class<? extends DataCollectionItem> itemClass) {
		this.type = type;
		this.collectionId = collectionId;
		this.path = path == null ? "" : path;
		this.itemClass = itemClass;
	}

	public static EntityDescriptor createForCollection(String collectionId, String filter,
			Class<? extends DataCollectionItem> itemClass) {
		return new EntityDescriptor(EntityType.Collection, collectionId, filter, itemClass);
	}

	public static EntityDescriptor createForCollectionItem(String collectionId, String itemId,
			Class<? extends DataCollectionItem> itemClass) {
		return new EntityDescriptor(EntityType.CollectionItem, collectionId, itemId, itemClass);
	}

	public EntityType getEntityType() {
		return type;
	}

	/** The very string given on creation. */
	public String getCollectionId() {
		return collectionId;
	}

	/**
	 * With the filter in the collection id, results for different filters are cached side by
	 * side; otherwise a new filter's result replaces the collection's cached one.
	 */
	public void setFilterInCollectionId(boolean filterInCollectionId) {
		this.filterInCollectionId = filterInCollectionId;
	}

	boolean isFilterInCollectionId() {
		return filterInCollectionId;
	}

	String getPath() {
		return path;
	}

	Class<? extends DataCollectionItem> getItemClass() {
		return itemClass;
	}

	/** The cache slot of this descriptor's result. */
	String getCacheKey() {
		if (type == EntityType.Collection) {
			return filterInCollectionId ? collectionId + path : collectionId;
		}
		return type == EntityType.CollectionItem ? path : type.name();
	}
}
