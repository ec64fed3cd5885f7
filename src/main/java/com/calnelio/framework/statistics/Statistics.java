/*
 * Fans each analytics call out to every registered connection, in the order they were added. The
 * varargs overloads first turn alternating key/value strings into a JSONObject, and the overloads
 * with no arguments pass null args. Each connection call is wrapped, so a throwing connection
 * neither stops the remaining ones nor reaches the caller.
 */
package com.calnelio.framework.statistics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {
    /**
     * Dispatch order is insertion order; adding the same connection twice makes it receive every
     * call twice.
     */
    private ArrayList<StatisticsConnection> connections = new ArrayList<>();

    public void addConnection(StatisticsConnection connection) {
        connections.add(connection);
    }

    public void logEvent(String name) {
        // The cast is needed: a bare null would match both this overload and the String... one,
        // and the call would not compile.
        logEvent(name, (JSONObject) null);
    }

    public void logEvent(String name, String ... args) {
        JSONObject jArgs = new JSONObject();
        // Arguments are read in pairs, as key then value; an odd trailing key is dropped, so
        // ("a","1","b") gives {"a":"1"}. No arguments give an empty JSONObject, not null, unlike
        // logEvent(name).
        for (int i=0; i<args.length/2;i++) {
            try {
                jArgs.put(args[i*2], args[i*2+1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each connection gets its own try, so a failure is printed and the next connection is
        // still called.
        for (StatisticsConnection connection : connections) {
            try {
                connection.logEvent(name, jArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logEvent(String name, JSONObject args) {
        for (StatisticsConnection connection : connections) {
            try {
                connection.logEvent(name, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logException(Exception e) {
        logException(e, (JSONObject) null);
    }

    public void logException(Exception e, JSONObject args) {
        for (StatisticsConnection costomConnection : connections) {
            try {
                // A failure inside one connection's handler is printed and does not hide the
                // original exception from the other connections.
                costomConnection.logException(e, args);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void logException(Exception e, String ... args) {
        JSONObject jArgs = new JSONObject();
        // Same pairing as in logEvent: an odd trailing key is dropped.
        for (int i=0; i<args.length/2;i++) {
            try {
                jArgs.put(args[i*2], args[i*2+1]);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        for (StatisticsConnection costomConnection : connections) {
            try {
                costomConnection.logException(e, jArgs);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void logPageView(String pageName) {
        logPageView(pageName, (JSONObject) null);
    }

    public void logPageView(String pageName, String ... args) {
        JSONObject jArgs = new JSONObject();
        // Same pairing as in logEvent, so connections receive an empty object rather than null
        // when no strings are passed.
        for (int i=0; i<args.length/2;i++) {
            try {
                jArgs.put(args[i*2], args[i*2+1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (StatisticsConnection connection : connections) {
            try {
                connection.logPageView(pageName, jArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logPageView(String pageName, JSONObject args) {
        for (StatisticsConnection connection : connections) {
            try {
                connection.logPageView(pageName, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
