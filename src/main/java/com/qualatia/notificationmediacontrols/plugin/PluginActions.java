/*
 * Holds the data for one action row: an icon resource, a short and a long description, a label,
 * and the key code returned to the host.
 */
package com.qualatia.notificationmediacontrols.plugin;

public class PluginActions {
	private int resourceId;
	private String desc;
	private String label;
	private String longDesc;
	private int keycode;
	
	public PluginActions(int resourceId, String desc, String longDesc, int keycode) {
		// With no separate label given, the short description also serves as the label.
		this(resourceId, desc, longDesc, desc, keycode);
	}
	
	public PluginActions(int resourceId, String desc, String longDesc, String label, int keycode) {
		this.resourceId = resourceId;
		this.desc = desc;
		this.label = label;
		this.keycode = keycode;
		this.longDesc = longDesc;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getLongDesc() {
		return longDesc;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getDesc() {
		return desc;
	}
	
	/**
	 * This value is what the plugin screen writes into the result bundle.
	 */
	public int getKeyCode() {
		return keycode;
	}

	@Override
	public String toString() {
		return desc;
	}
}
