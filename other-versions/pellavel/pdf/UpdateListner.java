/*
 * Single-method callback interface whose update method is called when an update has to be
 * signalled.
 */
package pellavel.pdf;

public abstract interface UpdateListner {
    public abstract void update();
}
