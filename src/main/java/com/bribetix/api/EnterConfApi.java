package com.bribetix.api;

/**
 * Entry to the conference part of the SDK; one instance per process.
 */
public abstract class EnterConfApi {
    private static EnterConfApi mEnterConfApi = null;

    /**
     * Synchronized so that concurrent first calls still create only one EnterConfApiImpl.
     */
    public static synchronized EnterConfApi getInstance() {
        if (mEnterConfApi == null) {
            mEnterConfApi = new EnterConfApiImpl();
        }
        return mEnterConfApi;
    }
}
