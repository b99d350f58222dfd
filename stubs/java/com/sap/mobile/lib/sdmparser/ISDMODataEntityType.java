// Stand-in for the OData parser library's model (written from the app's calls).
package com.sap.mobile.lib.sdmparser;

import java.util.List;

public interface ISDMODataEntityType {
	List<ISDMODataProperty> getProperties();

	/** The properties whose attribute (matched ignoring case) has the given value. */
	List<ISDMODataProperty> getPropertiesWithAttribute(String attribute, String value);
}
