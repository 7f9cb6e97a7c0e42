package com.sromku.simple.fb.entities;

import android.graphics.Bitmap;

/**
 * Stand-in for Simple Facebook's (sromku, 1.2.x) Photo: a picture to publish, with its description
 * and place id.
 */
public class Photo {

	private final Bitmap bitmap;
	private String descripcion;
	private String lugar;

	public Photo(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * This stub only stores the description. Simple Facebook sends it with the photo it publishes.
	 */
	public void addDescription(String description) {
		descripcion = description;
	}

	public void addPlace(String placeId) {
		lugar = placeId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
