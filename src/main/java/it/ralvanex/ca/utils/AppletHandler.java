package it.ralvanex.ca.utils;

/**
 * Handle of the applet that hosts the library; the hosting program hands it in through
 * {@link ConfigParameter#setHandler(AppletHandler)}.
 */
public interface AppletHandler {
}
