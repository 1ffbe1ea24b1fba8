/*
 * Holds the data for one query row: a short and a long description, a label, and the query action
 * string that the query receiver matches on.
 */
package com.qualatia.notificationmediacontrols.plugin;

public class PluginQueries {
	private String desc;
	private String label;
	private String action;
	private String longDesc;
	
	public PluginQueries(String desc, String longDesc, String action) {
		// With no separate label given, the short description also serves as the label.
		this(desc, longDesc, desc, action);
	}
	
	public PluginQueries(String desc, String longDes, String label, String action) {
		this.desc = desc;
		this.label = label;
		this.action = action;
		this.longDesc = longDes;
	}
	
	public String getLongDesc() {
		return longDesc;
	}
	
	public String getLabel() {
		return label;
	}

	public String getDesc() {
		return desc;
	}
	
	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		return desc;
	}
}
