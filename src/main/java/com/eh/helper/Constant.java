/*
 * Shared string keys, used as preference names such as the stored screen width and height.
 */
package com.eh.helper;

public class Constant {
	public static final String CONNECT_FB = "connect_fb";
	public static final String SCREEN_WIDTH = "screen_width";
	public static final String SCREEN_HEIGHT = "screen_height";
}
