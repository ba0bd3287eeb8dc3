/*
 * Declares the single success hook that receives a parsed result of type T.
 */
package com.lantavan.common.presenter;

public interface DataCallback<T> {

    void onSuccess(T response);

}
