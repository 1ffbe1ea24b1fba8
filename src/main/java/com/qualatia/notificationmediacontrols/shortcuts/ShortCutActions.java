/*
 * Immutable row model for the shortcut picker. It holds an icon resource, the list text, a long
 * description, the name given to the created shortcut and the key code that the shortcut sends.
 */
package com.qualatia.notificationmediacontrols.shortcuts;

public class ShortCutActions {
	private String desc;
	private String longDesc;
	private String label;
	private int resourceId;
	private int keycode;
	
	/**
	 * Reuses desc as the label, so the shortcut name equals the list text.
	 */
	public ShortCutActions(int resourceId, String desc,String longDesc, int keycode) {
		this(resourceId,desc,longDesc,desc,keycode);
	}
	
	public ShortCutActions(int resourceId, String desc,String longDesc,String label, int keycode) {
		super();
		this.resourceId = resourceId;
		this.desc = desc;
		this.label = label;
		this.keycode = keycode;
		this.longDesc = longDesc;
	}
	
	public String getLongDesc() {
		return longDesc;
	}
	
	public String getLabel() {
		return label;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getDesc() {
		return desc;
	}

	public int getKeyCode() {
		return keycode;
	}

	/**
	 * ArrayAdapter's default row text comes from toString, so desc is returned here.
	 */
	@Override
	public String toString() {
		return desc;
	}
}
