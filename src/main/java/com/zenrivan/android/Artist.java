/*
 * Plain holder for an artist's id and name, both null until assigned.
 */
package com.zenrivan.android;

public class Artist {

    public String id;

    public String name;

    public Artist() {
        this.id = null;
        this.name = null;

    }
}
