/*
 * Callback contract that signals a search start, then delivers the found routes.
 */
package com.solrabex.zenratro.navigationModul;

import java.util.List;

public interface DirectionFinderListener {
    void onDirectionFinderStart();
    void onDirectionFinderSuccess(List<Route> route);
}
