package com.zenrivan.android;

/**
 * A location as the screens keep it; no member of it is read yet.
 */
public class Location {
}
