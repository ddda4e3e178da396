package com.lanreto.taxishare.Activities.Services;

/**
 * Receives the reply body of an ApiManager or DirectionAPI call on the UI thread; null when the
 * request failed.
 */
public interface Callback {
    void done(String reply);
}
