/*
 * The setters collect an event's title, description, location and start and end times, and
 * getIntentAfterSetting copies them into an ACTION_INSERT intent aimed at the calendar events URI.
 * A calendar app can then open its new-event screen with those fields filled in. Setters may be
 * called in any order but must come before the intent is built; a field never set goes in as a
 * null string or as 0 milliseconds.
 */
package com.talvora.calendar;

import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Builds an ACTION_INSERT intent that hands an event to a calendar app.
 */
public class CalendarIntentHelper {
    private String title;
    private String description;
    private String location;
    private long beginTimeInMillis;
    private long endTimeInMillis;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setBeginTimeInMillis(long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    /**
     * Builds a fresh intent from the current fields on each call, so setter calls made later don't
     * change an intent already returned.
     */
    public Intent getIntentAfterSetting() {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTimeInMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeInMillis);
        return intent;
    }
}
