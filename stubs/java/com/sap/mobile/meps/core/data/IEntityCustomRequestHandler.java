// Stand-in for the framework's data layer: receives the outcome of a custom request on the main thread.
package com.sap.mobile.meps.core.data;

public interface IEntityCustomRequestHandler {
	void entityCustomRequestSuccess(RequestBase request, Object result);

	EntityManager.ProcessCode entityCustomRequestError(RequestBase request, EntityRequestStatus status, String message);
}
