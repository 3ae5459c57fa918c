/*
 * Receives the itemsField and config of a tapped table filter button.
 */
package com.bradabex.codebase;

import java.util.Map;

public interface TableFilterListener
{
	void onTableFilterChanged(String itemsField, Map<String, Object> item);
}
