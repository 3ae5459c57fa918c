/*
 * Called by AddFavoriteView once a save succeeds, before it closes.
 */
package com.bradabex.codebase;

public interface AddFavoriteListener {

    public void onSuccess();
}
