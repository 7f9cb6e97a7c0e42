package com.sromku.simple.fb.entities;

/**
 * Stand-in for Simple Facebook's (sromku, 1.2.x) Profile: a Facebook user, here the local profile a
 * login makes or a friend a test adds (SimpleFacebook.anadeAmigo).
 */
public class Profile {

	private final String id;
	private final String nombre;

	public Profile(String id, String name) {
		this.id = id;
		this.nombre = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return nombre;
	}
}
