package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's server response data. Only the type is used (by
 * licensing.Policy); the licensing service is not rebuilt.
 */
public class ResponseData {
}
