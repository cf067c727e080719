/*
 * Base model whose toString renders the object's fields as JSON through Gson.
 */
package com.bravonex.baselib.tenor.model;

import com.google.gson.Gson;

public class GsonModel {

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
