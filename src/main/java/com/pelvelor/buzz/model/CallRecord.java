/*
 * Holds one immutable call-log entry: the number, its display name, and the time it was placed.
 */
package com.pelvelor.buzz.model;

/**
 * One row of the call log: the number dialed, the name shown for it, and when the call was
 * placed (milliseconds since the epoch).
 */
public class CallRecord
{
    public final String number;
    public final String name;
    public final long time;

    public CallRecord(String number, String name, long time)
    {
        this.number = number;
        this.name = name;
        this.time = time;
    }
}
