package org.drademex.briscados2.util.listview;

import android.graphics.drawable.Drawable;

/**
 * Una opción de un menú emergente QuickAction: identificador, texto e icono.
 */
public class ActionItem {

	private int actionId;
	private String title;
	private Drawable icon;

	/**
	 * No value is checked and there are no setters; fields are fixed once built.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
