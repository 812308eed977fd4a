package com.raldavia.voipcall.controller.call;

/**
 * Proximity handling during a call; the call screen tells it through ProximityDirector whether
 * the sensor should be used.
 */
public class CallProximityManager {

    public interface ProximityDirector {
        boolean shouldActivateProximity();

        void onProximityTrackingChanged(boolean acquired);
    }
}
