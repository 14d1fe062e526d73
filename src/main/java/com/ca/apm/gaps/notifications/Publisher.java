/*
 * Single-method contract for sending a batch of gap change events.
 */
package com.ca.apm.gaps.notifications;

import java.util.List;

interface Publisher {
    void publish(List<GapChangeEvent> events);
}
