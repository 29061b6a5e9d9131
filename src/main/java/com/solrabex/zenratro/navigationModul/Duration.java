package com.solrabex.zenratro.navigationModul;

/** A route leg's travel time: the text to show and the value in seconds. */
public class Duration {
    public String text;
    public int value;
}
