// Stand-in for the framework's data layer: the common type of every query result.
package com.sap.mobile.meps.core.data.entities;

public abstract class EntityBase {
}
