// Stand-in for the framework's data layer: a chain of query steps answered in order.
package com.sap.mobile.meps.core.data;

import java.util.ArrayList;
import java.util.List;

public class EntityQuery {
	final List<EntityDescriptor> descriptors = new ArrayList<EntityDescriptor>();
	final List<EntityQueryOptions> options = new ArrayList<EntityQueryOptions>();

	public EntityQuery(EntityDescriptor descriptor, EntityQueryOptions options) {
		addNext(descriptor, options);
	}

	/** Appends a step to this chain and returns this chain. */
	public EntityQuery addNext(EntityDescriptor descriptor, EntityQueryOptions options) {
		this.descriptors.add(descriptor);
		this.options.add(options);
		return this;
	}
}
