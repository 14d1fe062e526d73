package com.ca.apm.gaps.notifications;

/**
 * Entity interested in monitoring gap change can use this interface add
 * themselves as listener.
 */
public interface GapChangeListener {
    public void notify(GapChangeEvent event);
}
