/*
 * Callback interface that receives a single parsed JSON response object.
 */
package com.telralio.driver.utils;

import org.json.JSONObject;

public interface ResponseCallback {
    public void OnResponse(JSONObject jsonObject);
}
