/*
 * Mutable record of a login server's name, address, instance name, language, and barcode, offline
 * and SSL settings.
 */
package com.solrabex.zenratro.models;

public class LoginServerItem
{

    public String ServerName;
    public String ServerAddress;
    public java.lang.String InstanceName;
    public java.lang.String Language;
    /**
     * These flags start false, as isSSLPinning does by Java default.
     */
    public boolean BuiltInBarcodeReader = false;
    public boolean IsOfflinePermission = false;
    public boolean isSSLPinning;
    public String SSLPublicKey;


    public LoginServerItem()
    {
    }

}
