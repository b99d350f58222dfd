// Stand-in for the framework's data layer: told when a screen announces a change of a collection.
package com.sap.mobile.meps.core.data;

public interface ICollectionChangedHandler {
	enum ActionType {
		UPDATED, DELETED
	}

	void onCollectionChanged(String collectionId, String itemId, ActionType action);
}
