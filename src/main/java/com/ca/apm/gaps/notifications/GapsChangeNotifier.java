package com.ca.apm.gaps.notifications;

/**
 * Interface for clients interested in gap change.
 */
public interface GapsChangeNotifier {

    public void addGapChangeListener(GapChangeListener listener);

    public void removeGapChangeListener(GapChangeListener listener);
    /**
     * Notify interested parties about gap change event.
     *
     * @param event
     *            Gap change event.
     */
    public void notifyGap(GapChangeEvent event);
}
