/*
 * One chat row: its text and a side code, RIGHT meaning the user's own sent messages.
 */
package org.drademex.briscados2.chat;

public class ChatComment {
	public int left;
	public String comment = null;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;

	public ChatComment(int left, String comment) {
		super();
		this.left = left;
		this.comment = comment;
	}
}
