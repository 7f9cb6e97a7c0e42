package com.sromku.simple.fb.entities;

/**
 * Stand-in for Simple Facebook's (sromku, 1.2.x) Profile: a Facebook user, here the local profile a
 * login makes or a friend a test adds (SimpleFacebook.anadeAmigo).
 */
public class Profile {

	private final String id;

	/** The name is not kept: nobody reads it. */
	public Profile(String id, String name) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
