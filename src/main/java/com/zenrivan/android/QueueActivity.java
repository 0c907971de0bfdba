package com.zenrivan.android;

/**
 * Holds the action of the queue's broadcast, which the main screen's receiver listens for.
 */
public class QueueActivity {

    public static final String BROADCAST_ACTION = "com.zenrivan.android.QUEUE_CHANGED";
}
