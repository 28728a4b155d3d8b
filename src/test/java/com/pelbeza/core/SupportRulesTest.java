/*
 * Checks, one helper per test, the support rules the screens depend on: JSON parsing through
 * JsonUtils, PrefsHelper keys, date and GST formats, DefaultsManager's per-PG rent defaults, and
 * the notification queue in NotificationUtils. Every test shares one Robolectric application
 * context, which is where the preferences are stored.
 */
package com.pelbeza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.reflect.TypeToken;
import com.pelbeza.activities.resources.managedefaults.DefaultsManager;
import com.pelbeza.activities.resources.managedefaults.RentDefaults;
import com.pelbeza.firebase.NotificationUtils;
import com.pelbeza.model.ErrorModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.calc.DateUtils;
import app.support.FormatUtils;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import model.NotificationMessage;

/**
 * The rules the screens rest on: JSON parsing, stored preferences, formats, rent defaults and the
 * local notification inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jsonUtilsParsesBytesAndStringsIntoClassesAndGenericLists() {
        byte[] body = "{\"message\":\"Licence expired\",\"code\":\"E100001\",\"object\":\"7\"}".getBytes(StandardCharsets.UTF_8);
        ErrorModel error = JsonUtils.fromJson(body, ErrorModel.class);
        assertEquals("E100001", error.getCode());
        assertEquals("7", error.getObject());

        // The anonymous TypeToken subclass keeps the List<NotificationMessage> type at run time,
        // so Gson builds NotificationMessage elements rather than plain maps.
        List<NotificationMessage> list = JsonUtils.fromJson("[{\"id\":\"\",\"text\":\"Rent due\",\"date\":\"2024-03-01 09:00:00\"}]",
                new TypeToken<List<NotificationMessage>>() {}.getType());
        assertEquals("Rent due", list.get(0).getText());
    }

    @Test
    public void prefsHelperStoresAndClearsKeys() {
        PrefsHelper.setAuthorization(context, "token-1");
        PrefsHelper.setPgId(context, "42");
        assertEquals("token-1", PrefsHelper.getAuthorization(context));
        assertEquals("42", PrefsHelper.getPgId(context));

        // Logout stores null: the token must be gone, not left behind.
        PrefsHelper.setAuthorization(context, null);
        assertEquals("", PrefsHelper.getAuthorization(context));
        // Clearing one key leaves the others as they were.
        assertEquals("42", PrefsHelper.getPgId(context));
    }

    @Test
    public void formatsDatesAndTheTaxInAGstInclusiveAmount() {
        // "05-03-2024" is read as dd-MM-yyyy and gives the short month and two-digit year; text
        // that does not parse comes back unchanged.
        assertEquals("Mar'24", FormatUtils.reformatDateMonthYear("05-03-2024"));
        assertEquals("not a date", FormatUtils.reformatDateMonthYear("not a date"));
        // 2024 is a leap year, so February has 29 days.
        assertEquals(29, DateUtils.getDaysInMonth("15-02-2024"));
        // 31 January plus one month has no 31 February, so the date falls back to the month's last
        // day, 29-02-2024.
        assertEquals("29-02-2024", DateUtils.getDateNextMonth("31-01-2024"));
        // CollectPaymentActivity passes (amount, gstPercent): 118 with 18% GST holds 18 of tax.
        assertEquals(18.0, FormatUtils.calculateRatio(118, 18), 1e-9);
    }

    @Test
    public void defaultsManagerKeepsRentDefaultsPerPg() {
        DefaultsManager manager = new DefaultsManager(context);
        // For a PG with nothing saved, the booking amount reads as "" here, while getEntry gives
        // null.
        assertEquals("", manager.getDefaultBookingAmount("pg-1"));

        RentDefaults first = new RentDefaults();
        first.setTwoSharingRent("6000");
        first.setDefaultBookingAmount("1000");
        manager.saveEntry("pg-1", first);
        RentDefaults second = new RentDefaults();
        second.setTwoSharingRent("7500");
        // Saving for pg-2 must not replace pg-1's entry: the entries are kept per PG id.
        manager.saveEntry("pg-2", second);

        assertEquals("6000", manager.getEntry("pg-1").getTwoSharingRent());
        assertEquals("1000", manager.getDefaultBookingAmount("pg-1"));
        assertEquals("7500", manager.getEntry("pg-2").getTwoSharingRent());
        assertNull(manager.getEntry("pg-3"));
    }

    @Test
    public void notificationQueueAddsReadsAndRemovesInOrder() {
        NotificationUtils utils = new NotificationUtils(context);
        utils.initNotificationQueue(context);
        utils.addToNotificationQueue(context, new NotificationMessage("", "first", "2024-03-01 09:00:00"));
        utils.addToNotificationQueue(context, new NotificationMessage("", "second", "2024-03-02 09:00:00"));
        // A second init must not wipe what is queued.
        utils.initNotificationQueue(context);

        // Index 0 is the oldest entry, so "first" goes and "second" remains.
        utils.removeFromNotificationQueue(context, 0);

        List<NotificationMessage> queue = utils.getNotificationQueue(context);
        assertEquals(1, queue.size());
        assertEquals("second", queue.get(0).getText());
    }
}
