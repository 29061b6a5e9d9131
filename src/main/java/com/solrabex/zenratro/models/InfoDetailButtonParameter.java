package com.solrabex.zenratro.models;

/**
 * Plain string triple; every field stays null until assigned.
 */
public class InfoDetailButtonParameter
{
    public String Id;
    public String Name;
    public String Value;
}
