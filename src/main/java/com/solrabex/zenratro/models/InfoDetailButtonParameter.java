package com.solrabex.zenratro.models;

import com.google.gson.annotations.Expose;

/**
 * Plain string triple (a tab's "Parameters" entry from the server); every field stays null until
 * assigned.
 */
public class InfoDetailButtonParameter
{
    @Expose
    public String Id;
    @Expose
    public String Name;
    @Expose
    public String Value;
}
