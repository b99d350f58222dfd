// Stand-in for the framework's data layer: receives the results of a query chain on the main thread.
package com.sap.mobile.meps.core.data;

import com.sap.mobile.meps.core.data.entities.EntityBase;

public interface IEntityQueryHandler {
	/** Called once per step, in chain order; isLast on the chain's last step. */
	boolean entityQuerySuccess(EntityDescriptor descriptor, EntityBase entity, boolean isLast, boolean isFromCache);

	/** CONTINUE goes on with the chain's next step; STOP ends the chain. */
	EntityManager.ProcessCode entityQueryError(EntityDescriptor descriptor, EntityRequestStatus status,
			String message, boolean isLast);
}
