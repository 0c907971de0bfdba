package com.zenrivan.android;

/**
 * A song request in a playlist; no member of it is read yet.
 */
public class Request {
}
