/*
 * Holds one shared constant, the project id string for Google Cloud Messaging.
 */
package com.calnelio.reference;

public class ApplicationConstants {
    public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
}
