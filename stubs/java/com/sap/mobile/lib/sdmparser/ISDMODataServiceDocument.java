// Stand-in for the OData parser library's model (written from the app's calls).
package com.sap.mobile.lib.sdmparser;

import java.util.List;

public interface ISDMODataServiceDocument {
	List<ISDMODataCollection> getAllCollections();
}
