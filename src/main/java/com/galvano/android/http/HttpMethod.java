/*
 * The two request methods; RequestRunner puts the parameters in the body only for POST.
 */
package com.galvano.android.http;

public enum HttpMethod {
    GET, POST
}
