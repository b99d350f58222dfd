// Stand-in for the OData parser library's model (written from the app's calls).
package com.sap.mobile.lib.sdmparser;

public interface ISDMODataProperty {
	String getName();

	/** The Edm type, e.g. "Edm.Decimal". */
	String getType();

	/** The sap:label attribute. */
	String getLabel();

	/** The gp:display-order attribute, or 0 when it is missing. */
	int getListDisplayOrder();

	/** An attribute by its qualified name as written in the metadata, e.g. "sap:label"; null if absent. */
	String getAttribute(String name);
}
