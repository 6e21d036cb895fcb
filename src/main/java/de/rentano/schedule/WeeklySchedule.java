/*
 * Models a recurring weekly time window (a start time, an end time and a set of weekdays) and
 * turns it into upcoming start and end instants. getStarts and getEnds walk the seven day flags.
 * They place each flagged day's start or end in the current week through Calendar, push instants
 * already past by one week, and wrap the future ones in Occurrence objects sorted by their
 * position on the elapsed realtime clock. intersects compares two schedules' windows on the same
 * or adjacent days. The schedule round-trips through toString and the String constructor, and
 * through a Parcel, both in the order start hour, start minute, end hour, end minute, days.
 */
package de.rentano.schedule;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import de.rentano.R;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class WeeklySchedule implements Comparable<WeeklySchedule>, Parcelable {
    
    /**
     * Android rebuilds parcelled schedules through this; createFromParcel relies on the private
     * constructor reading fields in the order writeToParcel writes them.
     */
    public static final Creator<WeeklySchedule> CREATOR = new Creator<WeeklySchedule>() {
        
        @Override
        public WeeklySchedule createFromParcel( Parcel source ) {
            return new WeeklySchedule( source );
        }
        
        @Override
        public WeeklySchedule[] newArray( int size ) {
            return new WeeklySchedule[size];
        }
    };
    
    /**
     * One future instant, kept both as wall clock millis and as its projection onto
     * SystemClock.elapsedRealtime. Ordering, equality and hashing all follow that realtime value,
     * which is fixed at construction.
     */
    public static class Occurrence implements Comparable<Occurrence> {
        
        private final long timeMillis;
        private final long createdAt;
        /**
         * Sampled together with createdAt so that the pair anchors the wall clock to the realtime
         * clock for toRealtime.
         */
        private final long baseRealtime;
        private final long realtime;
        
        private Occurrence( long timeMillis, long intervalMillis ) {
            this.createdAt = System.currentTimeMillis();
            this.baseRealtime = SystemClock.elapsedRealtime();
            // Instants earlier than the moment of construction are rejected with
            // IllegalArgumentException.
            if ( timeMillis < createdAt ) {
                throw new IllegalArgumentException();
            }
            this.timeMillis = timeMillis;
            this.realtime = toRealtime( timeMillis );
        }
        
        // Maps a wall clock time onto the elapsed realtime clock
        private long toRealtime( long timeMillis ) {
            // Example: created at wall time 1,000,000 with realtime 5,000, a target of 1,060,000
            // maps to realtime 65,000.
            return baseRealtime + ( timeMillis - createdAt );
        }
        
        @Override
        public int compareTo( Occurrence another ) {
            if ( this.realtime < another.realtime ) {
                return -1;
            } else if ( this.realtime > another.realtime ) {
                return 1;
            }
            return 0;
        }
        
        public long getTimeMillis() {
            return timeMillis;
        }
        
        public String formatRemaining( Context context ) {
            // Measured from createdAt, not from the time of the call, so the text shows the time
            // remaining when the occurrence was built. Example: delta 90,060,000 ms gives days 1,
            // hours 1, minutes 1.
            long delta = timeMillis - createdAt;
            int days = (int)( delta / ( 24 * 60 * 60 * 1000 ) );
            int hours = (int)( ( delta % ( 24 * 60 * 60 * 1000 ) ) / ( 60 * 60 * 1000 ) );
            int minutes = (int)( ( delta % ( 60 * 60 * 1000 ) ) / ( 60 * 1000 ) );
            StringBuilder result = new StringBuilder();
            if ( days > 0 ) {
                result.append( days ).append( ' ' ).append( context.getString( days == 1 ? R.string.DAY
                                                                                        : R.string.DAYS ) )
                      .append( ", " );
            }
            if ( hours > 0 ) {
                result.append( hours ).append( ' ' )
                      .append( context.getString( hours == 1 ? R.string.HOUR : R.string.HOURS ) )
                      .append( ' ' ).append( context.getString( R.string.AND ) ).append( ' ' );
            }
            // Minutes are always appended, so a delta under one minute yields 0 followed by the
            // R.string.MINUTES text.
            result.append( minutes ).append( ' ' )
                  .append( context.getString( minutes == 1 ? R.string.MINUTE : R.string.MINUTES ) );
            return result.toString();
        }
        
        @Override
        public boolean equals( Object o ) {
            return compareTo( (Occurrence)o ) == 0;
        }
        
        @Override
        public int hashCode() {
            // Hashes only realtime, the field compareTo uses, so equal occurrences share a hash.
            return 0x1f + (int)( this.realtime ^ ( this.realtime >>> 32 ) );
        }
        
        @Override
        public String toString() {
            // java.sql.Date is passed as a java.util.Date subclass, and the short date and time
            // use the default locale.
            return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ).format( new Date( timeMillis ) );
        }
    }
    
    // Index 0 is Monday, index 6 is Sunday
    private final boolean[] days;
    /**
     * The four time fields are plain hour and minute values; the setters store them without range
     * checks.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    
    /**
     * Defaults to the next hour from now on today. At 23:30 the end is 00:30 on the next day.
     */
    public WeeklySchedule() {
        this.days = new boolean[7];
        Calendar cal = Calendar.getInstance();
        cal.setLenient( true );
        this.startHour = cal.get( Calendar.HOUR_OF_DAY );
        this.startMinute = cal.get( Calendar.MINUTE );
        // The weekday is read before the hour is added, so the flag is today's even when the end
        // spills into the next day.
        int dow = cal.get( Calendar.DAY_OF_WEEK );
        cal.add( Calendar.HOUR_OF_DAY, 1 );
        this.endHour = cal.get( Calendar.HOUR_OF_DAY );
        this.endMinute = cal.get( Calendar.MINUTE );
        // setDay takes a Calendar weekday constant, which fromCalendarDay maps to the Monday-first
        // index.
        setDay( dow, true );
    }
    
    private WeeklySchedule( Parcel source ) {
        this.days = new boolean[7];
        this.startHour = source.readInt();
        this.startMinute = source.readInt();
        this.endHour = source.readInt();
        this.endMinute = source.readInt();
        // Must stay in the same order as writeToParcel.
        source.readBooleanArray( this.days );
    }
    
    public WeeklySchedule( String serialized ) {
        this.days = new boolean[7];
        parse( serialized );
    }
    
    /**
     * Minutes since midnight. The tomorrow form adds 86400, which exceeds any same-day value (at
     * most 1439), so it orders after every unshifted value. Example: 9:30 gives 570, or 86970 with
     * tomorrow.
     */
    private int startMinutes( boolean tomorrow ) {
        int minutes = getStartHour() * 60 + getStartMinute();
        return tomorrow ? ( minutes + 86400 ) : minutes;
    }
    
    private int endMinutes( boolean tomorrow ) {
        int minutes = getEndHour() * 60 + getEndMinute();
        return tomorrow ? ( minutes + 86400 ) : minutes;
    }
    
    private void parse( String string ) {
        // Expects the eleven colon-separated tokens toString writes. Too few tokens throw
        // NoSuchElementException, and non-numeric times throw NumberFormatException. Any day token
        // other than "true" (ignoring case) reads as false.
        StringTokenizer tokenizer = new StringTokenizer( string, ":" );
        this.startHour = Integer.parseInt( tokenizer.nextToken() );
        this.startMinute = Integer.parseInt( tokenizer.nextToken() );
        this.endHour = Integer.parseInt( tokenizer.nextToken() );
        this.endMinute = Integer.parseInt( tokenizer.nextToken() );
        for( int i = 0; i < days.length; i++ ) {
            days[i] = Boolean.parseBoolean( tokenizer.nextToken() );
        }
    }
    
    public SortedSet<Occurrence> getStarts() {
        SortedSet<Occurrence> starts = new TreeSet<Occurrence>();
        long now = System.currentTimeMillis();
        for( int i = 0; i < 7; i++ ) {
            long start = dayStartMillis( i, true );
            // -1 marks a day whose flag is off.
            if( start != -1 && start > now ) {
                // The TreeSet orders by Occurrence.compareTo, so two starts mapping to the same
                // realtime would collapse into one entry.
                starts.add( new Occurrence( start, 7l * 24 * 60 * 60 * 1000 ) );
            }
        }
        return starts;
    }
    
    /**
     * Only the weekday, hour and minute are set, so seconds and millis stay those of the current
     * moment. Lenient mode lets Calendar normalise the fields.
     */
    private long dayStartMillis( int day, boolean nextOccurrence ) {
        Calendar calendar = null;
        if( days[day] ) {
            calendar = Calendar.getInstance();
            calendar.setLenient( true );
            calendar.set( Calendar.DAY_OF_WEEK, toCalendarDay( day ) );
            calendar.set( Calendar.HOUR_OF_DAY, startHour );
            calendar.set( Calendar.MINUTE, startMinute );
            // Example: Monday 10:00 is flagged and it is now Wednesday, so this week's Monday has
            // passed and the result moves to next Monday.
            if( nextOccurrence && calendar.getTimeInMillis() < System.currentTimeMillis() ) {
                calendar.add( Calendar.WEEK_OF_YEAR, 1 );
            }
        }
        return calendar == null ? -1 : calendar.getTimeInMillis();
    }
    
    public void setStartHour( int startHour ) {
        this.startHour = startHour;
    }
    
    /**
     * Tests every pairing of this schedule's flagged days with the other's on the same day or an
     * adjacent one, in both directions, including the Sunday to Monday wrap.
     */
    public boolean intersects( WeeklySchedule other ) {
        // The loop only pairs index i with i + 1 up to 5 and 6, so the Monday and Sunday pairs and
        // the Sunday-with-Sunday pair are checked here.
        if( overlapsDay( other, 0, 6) || overlapsDay( other, 6, 0 ) || overlapsDay( other, 6, 6 ) ) {
            return true;
        }
        for( int i = 0; i < 6; i++ ) {
            if( overlapsDay( other, i, i ) || overlapsDay( other, i, i + 1 ) || overlapsDay( other, i + 1, i) ) {
                return true;
            }
        }
        return false;
    }

    // Checks whether the window on one of this schedule's days overlaps the window on one of the
    // other schedule's days; the window on the later day is shifted by one day.
    private boolean overlapsDay( WeeklySchedule anOther, int myDay, int myotherDay ) {
        boolean result = false;
        if( this.days[ myDay ] && anOther.days[ myotherDay ] ) {
            int earlierStart;
            int earlierEnd;
            int laterStart;
            int laterEnd;
            // This branch is taken when the other schedule's day comes first, including its Sunday
            // before this schedule's Monday; this schedule's window is then shifted. The first
            // clause sends this schedule's Sunday against the other's Monday to the last branch
            // instead.
            if( ( myotherDay != 0 || myDay != 6 ) && ( myotherDay < myDay || myotherDay == 6 && myDay == 0 ) ) {
                earlierStart = anOther.startMinutes( false );
                earlierEnd = anOther.endMinutes( false );
                laterStart = startMinutes( true );
                laterEnd = endMinutes( true );
            } else if( myotherDay == myDay ) {
                earlierStart = startMinutes( false );
                earlierEnd = endMinutes( false );
                laterStart = anOther.startMinutes( false );
                laterEnd = anOther.endMinutes( false );
                if( earlierStart > laterStart ) {
                    earlierStart = anOther.startMinutes( false );
                    earlierEnd = anOther.endMinutes( false );
                    laterStart = startMinutes( false );
                    laterEnd = endMinutes( false );
                }
            } else {
                // This schedule's day comes first, so the other window is shifted.
                earlierStart = startMinutes( false );
                earlierEnd = endMinutes( false );
                laterStart = anOther.startMinutes( true );
                laterEnd = anOther.endMinutes( true );
            }
            // A window ending before it starts runs past midnight
            if( earlierEnd < earlierStart ) {
                earlierEnd += 86400;
            }
            // Windows that only touch, where laterStart equals earlierEnd, do not count as
            // overlapping. Example on one day: 9:00–11:00 against 10:30–12:00 gives an earlier end
            // of 660 and a later start of 630, so the result is true.
            result = laterStart < earlierEnd;
        }
        return result;
    }
    
    public void setStartMinute( int startMinute ) {
        this.startMinute = startMinute;
    }
    
    public void setEndHour( int endHour ) {
        this.endHour = endHour;
    }
    
    public void setEndMinute( int endMinute ) {
        this.endMinute = endMinute;
    }
    
    /**
     * day is a Calendar weekday constant, not the internal index; any other value throws
     * IllegalArgumentException.
     */
    public void setDay( int day, boolean value ) {
        days[fromCalendarDay( day )] = value;
    }
    
    public boolean isDay( int day ) {
        return days[fromCalendarDay( day )];
    }
    
    public int getStartHour() {
        return startHour;
    }
    
    public int getStartMinute() {
        return startMinute;
    }
    
    public int getEndHour() {
        return endHour;
    }
    
    public int getEndMinute() {
        return endMinute;
    }
    
    /**
     * Mirrors getStarts with end instants; -1 again marks an unflagged day.
     */
    public SortedSet<Occurrence> getEnds() {
        SortedSet<Occurrence> ends = new TreeSet<Occurrence>();
        long now = System.currentTimeMillis();
        for( int i = 0; i < 7; i++ ) {
            long end = dayEndMillis( i, true );
            if( end != -1 && end > now ) {
                ends.add( new Occurrence( end, 7l * 24 * 60 * 60 * 1000 ) );
            }
        }
        return ends;
    }
    
    private long dayEndMillis( int day, boolean nextOccurence ) {
        Calendar calendar = null;
        if( days[day] ) {
            calendar = Calendar.getInstance();
            calendar.setLenient( true );
            calendar.set( Calendar.DAY_OF_WEEK, toCalendarDay( day ) );
            calendar.set( Calendar.HOUR_OF_DAY, endHour );
            calendar.set( Calendar.MINUTE, endMinute );
            // An end before the start means the window crosses midnight, so the end falls on the
            // next day. That day is set within the current week, like the start's day.
            if( endMinutes( false ) < startMinutes( false ) ) {
                calendar.set( Calendar.DAY_OF_WEEK, toCalendarDay( ( day + 1 ) % 7 ) );
            }
            if( nextOccurence && calendar.getTimeInMillis() < System.currentTimeMillis() ) {
                calendar.add( Calendar.WEEK_OF_YEAR, 1 );
            }
        }
        return calendar == null ? -1 : calendar.getTimeInMillis();
    }
    
    /**
     * Converts the Monday-first index to a Calendar constant; values outside 0–6 throw
     * IllegalArgumentException.
     */
    private int toCalendarDay( int day ) {
        switch( day ) {
            case 0:
                return Calendar.MONDAY;
            case 1:
                return Calendar.TUESDAY;
            case 2:
                return Calendar.WEDNESDAY;
            case 3:
                return Calendar.THURSDAY;
            case 4:
                return Calendar.FRIDAY;
            case 5:
                return Calendar.SATURDAY;
            case 6:
                return Calendar.SUNDAY;
        }
        throw new IllegalArgumentException();
    }
    
    private int fromCalendarDay( int cday ) {
        int day = 6;
        switch( cday ) {
            case Calendar.MONDAY:
                day = 0;
                break;
            case Calendar.TUESDAY:
                day = 1;
                break;
            case Calendar.WEDNESDAY:
                day = 2;
                break;
            case Calendar.THURSDAY:
                day = 3;
                break;
            case Calendar.FRIDAY:
                day = 4;
                break;
            case Calendar.SATURDAY:
                day = 5;
                break;
            case Calendar.SUNDAY:
                day = 6;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return day;
    }
    
    /**
     * Null sorts first. Days are compared in Monday-first order, and a schedule that has a day set
     * sorts before one that does not. Then start time decides, then end time.
     */
    @Override
    public int compareTo( WeeklySchedule another ) {
        if( another == null ) {
            return 1;
        }
        // The first index where the two day flags differ decides the order.
        for( int i = 0; i < days.length; i++ ) {
            if( days[i] ) {
                if( !another.days[i] ) {
                    return -1;
                }
            } else if( another.days[i] ) {
                return 1;
            }
        }
        if( startHour > another.startHour ) {
            return 1;
        }
        if( startHour < another.startHour ) {
            return -1;
        }
        if( startMinute > another.startMinute ) {
            return 1;
        }
        if( startMinute < another.startMinute ) {
            return -1;
        }
        if( endHour > another.endHour ) {
            return 1;
        }
        if( endHour < another.endHour ) {
            return -1;
        }
        if( endMinute > another.endMinute ) {
            return 1;
        }
        if( endMinute < another.endMinute ) {
            return -1;
        }
        return 0;
    }
    
    @Override
    public boolean equals( Object o ) {
        // Matches compareTo.
        return compareTo( (WeeklySchedule)o ) == 0;
    }
    
    @Override
    public int hashCode() {
        // toString writes every field that compareTo compares.
        return toString().hashCode();
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Example: Monday 9:00–17:30 gives "9:0:17:30:true:false:false:false:false:false:false".
        // Minutes are not zero-padded, and parse reads this format back.
        result.append( startHour );
        result.append( ':' );
        result.append( startMinute );
        result.append( ':' );
        result.append( endHour );
        result.append( ':' );
        result.append( endMinute );
        for( int i = 0; i < days.length; i++ ) {
            result.append( ':' );
            result.append( days[i] );
        }
        return result.toString();
    }
    
    public String formatTimeRange() {
        // Both times are placed on today's date and formatted with the locale's short time style.
        // Nothing in the text marks an end that falls on the next day.
        Calendar calendar = Calendar.getInstance();
        DateFormat format = DateFormat.getTimeInstance( DateFormat.SHORT );
        calendar.set( Calendar.HOUR_OF_DAY, startHour );
        calendar.set( Calendar.MINUTE, startMinute );
        String startText = format.format( calendar.getTime() );
        calendar.set( Calendar.HOUR_OF_DAY, endHour );
        calendar.set( Calendar.MINUTE, endMinute );
        String endText = format.format( calendar.getTime() );
        return startText + " - " + endText;
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    
    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // This order must match the private Parcel constructor.
        dest.writeInt( startHour );
        dest.writeInt( startMinute );
        dest.writeInt( endHour );
        dest.writeInt( endMinute );
        dest.writeBooleanArray( days );
    }
}
