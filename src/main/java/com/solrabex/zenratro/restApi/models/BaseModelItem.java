package com.solrabex.zenratro.restApi.models;

/**
 * Uygulamada json ile iletişim kuracak bütün modüller bu sınıf üzerinden türeyecek
 */
public class BaseModelItem {


    /**
     * Keep this no-argument constructor so Gson runs subclass field initializers.
     */
    public BaseModelItem() {

    }
}
