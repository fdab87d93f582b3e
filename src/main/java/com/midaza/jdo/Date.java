package com.midaza.jdo;

import java.io.Serializable;

/**
 * A calendar date without a time of day, the value of fields of type id 25. Instances are
 * immutable. Not every backend stores it; the pure Java backend rejects it.
 */
public final class Date implements Serializable, Comparable {

    private final int year;
    private final int month;
    private final int day;

    /**
     * @param year the year, e.g. 2004
     * @param month the month, 1 for January to 12 for December
     * @param day the day of the month, from 1
     */
    public Date(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    /**
     * The month, 1 for January to 12 for December.
     */
    public int getMonth() {
        return month;
    }

    /**
     * The day of the month, from 1.
     */
    public int getDay() {
        return day;
    }

    /**
     * Orders by year, then month, then day.
     */
    public int compareTo(Object o) {
        Date other = (Date) o;
        if (year != other.year) {
            return year < other.year ? -1 : 1;
        }
        if (month != other.month) {
            return month < other.month ? -1 : 1;
        }
        if (day != other.day) {
            return day < other.day ? -1 : 1;
        }
        return 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Date)) {
            return false;
        }
        Date other = (Date) o;
        return year == other.year && month == other.month && day == other.day;
    }

    public int hashCode() {
        return (year * 13 + month) * 32 + day;
    }

    /**
     * The date as year-month-day, e.g. "2004-03-07".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(year).append('-');
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month).append('-');
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        return sb.toString();
    }
}
