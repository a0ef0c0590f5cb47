/*
 * Page-scoped holder for the id and label of the selected menu entry. setSelectedMenu sets both
 * together, and each can also be set on its own.
 */
package com.alvavia.mc.ui.util;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("menuSelector")
@Scope(ScopeType.PAGE)
public class MenuSelector {

	private String id;
	private String label;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setSelectedMenu(String id, String label) {
		this.id = id;
		this.label = label;
	}
}
