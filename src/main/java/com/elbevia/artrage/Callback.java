/*
 * Declares one hook, onComplete, that code calls when some work has finished.
 */
package com.elbevia.artrage;

public interface Callback 
{
    void onComplete();
}
