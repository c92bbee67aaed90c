/*
 * Callbacks through which a caller receives the outcome of a server operation: plain success text,
 * a decoded result as an object, list or sorted map, a thrown request error, or an error status
 * with its description. Each method carries the operation so one listener can serve several calls.
 */
package com.branovik.splashidteams4.api;

import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.session.ApiConfig;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Callback for notifying server result or server listener registered by different activities
 *
 */
public interface ApiCallback {

    void onSuccess(ApiConfig.ApiOperation operation, int statusCode, String resultString);

    /**
     * The three onDataReceived overloads are told apart only by the type of the last argument, so
     * a call with a null literal there has to cast it to pick one.
     */
    void onDataReceived(ApiConfig.ApiOperation operation, int statusCode, String description, Object resultObject);

    void onDataReceived(ApiConfig.ApiOperation operation, int statusCode, String resultString, ArrayList<?> resultList);

    void onDataReceived(ApiConfig.ApiOperation operation, int statusCode, String description, TreeMap<?, ?> map);

    void onError(ApiConfig.ApiOperation operation, RequestException exception);

    /**
     * Used for handling error response from server
     */

    void onFailure(ApiConfig.ApiOperation operation, int statusCode, String description);

}
