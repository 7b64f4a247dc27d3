/*
 * A GregorianCalendar in the default zone and locale, set to the given date.
 */
package com.renleren.common.utils;

import java.util.Date;
import java.util.GregorianCalendar;

public class CFCalendar extends GregorianCalendar {

    public CFCalendar(Date date) {
        setTime(date);
    }
}
