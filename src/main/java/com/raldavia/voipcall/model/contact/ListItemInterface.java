/*
 * Sortable list entries that also supply a text label.
 */
package com.raldavia.voipcall.model.contact;

public interface ListItemInterface extends Comparable {
	@Override
	int compareTo(Object object);

	public String getLabel();
}
