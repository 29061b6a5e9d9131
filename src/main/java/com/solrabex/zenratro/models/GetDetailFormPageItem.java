/*
 * Mutable text, id and service-path holder; PaintTheOption defaults to "0", other strings to null.
 */
package com.solrabex.zenratro.models;

public class GetDetailFormPageItem
{
    public String Content;
    public String Bold;
    public String SubContent;
    public String ContentText;
    public int ContentId;
    public String ServicePath;
    public String PaintTheOption = "0";
    public String BackgroundColor;
}
