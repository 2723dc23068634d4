/*
 * Stand-in for the Facebook Android SDK 4.x: the methods of a Graph API request.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
