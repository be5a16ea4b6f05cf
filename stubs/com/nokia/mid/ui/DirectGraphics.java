/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * The game only obtains it and never calls a member, so it declares none.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
