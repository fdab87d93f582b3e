package com.midaza.jdo;

import java.io.Serializable;

/**
 * A time of day without a date, the value of fields of type id 24. Instances are immutable. Not
 * every backend stores it; the pure Java backend rejects it.
 */
public final class Time implements Serializable, Comparable {

    private final int hour;
    private final int minute;
    private final int second;

    /**
     * @param hour the hour, 0 to 23
     * @param minute the minute, 0 to 59
     * @param second the second, 0 to 59
     */
    public Time(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /**
     * Orders by hour, then minute, then second.
     */
    public int compareTo(Object o) {
        Time other = (Time) o;
        int a = (hour * 60 + minute) * 60 + second;
        int b = (other.hour * 60 + other.minute) * 60 + other.second;
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Time)) {
            return false;
        }
        Time other = (Time) o;
        return hour == other.hour && minute == other.minute && second == other.second;
    }

    public int hashCode() {
        return (hour * 60 + minute) * 60 + second;
    }

    /**
     * The time as hours:minutes:seconds, e.g. "09:05:00".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        append(sb, hour).append(':');
        append(sb, minute).append(':');
        append(sb, second);
        return sb.toString();
    }

    private static StringBuffer append(StringBuffer sb, int value) {
        if (value < 10) {
            sb.append('0');
        }
        return sb.append(value);
    }
}
