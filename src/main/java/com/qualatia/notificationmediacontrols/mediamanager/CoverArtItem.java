/*
 * Plain holder pairing a cover bitmap with a numeric id; both fields are public and mutable.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.graphics.Bitmap;

public class CoverArtItem
{
	public CoverArtItem(Bitmap bitmap, long id)
	{
		super();
		this.bitmap = bitmap;
		this.id = id;
	}
	public Bitmap bitmap;
	public long id;
}
