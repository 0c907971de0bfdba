package com.zenrivan.android;

/**
 * The main screen keeps a field of this type; its tabs are served by one page through updateTab,
 * so nothing adapts them yet.
 */
public class TabAdapter {
}
