/*
 * Contract for a Runnable task that also offers init and stop.
 */
package it.ralvanex.ca.utils;

public interface Stoppable extends Runnable {
	void stop();
        void init();
}
