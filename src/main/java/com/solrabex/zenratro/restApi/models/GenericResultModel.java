package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Servislerin blgelerinde bir obje dönüldüğünde genelde bu classtan türeyerek bir
 * Result değişkeninin konulduğu bu class bagolum verinin dönüldüğü yer için bu class
 * bu tag konularak türetilir.
 * ---> GenericResultModel &lt Obje tipi &gt
 */
public class GenericResultModel<T> extends ResultStatusItem {

    /**
     * T is erased at runtime, so Gson needs the concrete type through a TypeToken. This stays null
     * when absent.
     */
    @Expose
    @SerializedName("Result")
    public T result = null;


    public GenericResultModel() {
        super();
    }
}
