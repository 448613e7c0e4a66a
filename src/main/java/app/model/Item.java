/*
 * Lets every model item produce a copy of itself through copy().
 */
package app.model;

public interface Item extends Cloneable
{
	Item copy();
}
