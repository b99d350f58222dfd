// Stand-in for the framework's data layer: a request that the entity manager sends.
package com.sap.mobile.meps.core.data;

public abstract class RequestBase {
}
