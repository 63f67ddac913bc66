/*
 * Callback for update checks that end without offering an update.
 */
package com.telraren.eitvplay.util.update;

public interface UpdateCheckerListener {

    void whenNoAvailableUpdate();
}
