package com.solrabex.zenratro.navigationModul;

/** A route leg's length: the text to show and the value in metres. */
public class Distance {
    public String text;
    public int value;
}
