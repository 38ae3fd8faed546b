/*
 * Checks, under Robolectric, rules of the app's own classes that the screens rely on: how
 * HttpResult.Handler turns a reply into its result or an HttpException, how ArraryUtils lists
 * hours, noons and evenings, how the step database keeps and sums hourly rows and a last
 * checkpoint, and how TransSleepData reads sleep samples in one window into JSON. Every input is
 * built by hand, and all times come from at, so the expected millis follow the default time zone
 * of the run.
 */
package com.daldeno.blecare;

import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.newble.ArraryUtils;
import com.daldeno.blecare.steps.IStepDBHelper;
import com.daldeno.blecare.steps.StepDBHelper;
import com.daldeno.blecare.uidble.TransSleepData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that the jobs rest on, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long MINUTE = 60000;

    /**
     * Reads "yyyy-MM-dd HH:mm" as local wall-clock time in the default zone and returns epoch
     * millis; text in another form throws ParseException and fails the test.
     */
    private static long at(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
    }

    @Test
    public void resultHandlerPassesOkStatusesAndThrowsTheServersMessageOtherwise() {
        HttpResult<String> ok = new HttpResult<>();
        ok.status = HttpResult.STATUS_OK;
        ok.result = "r";
        // Both ok statuses give back the result field as it is.
        assertEquals("r", new HttpResult.Handler<String>().call(ok));
        ok.status = HttpResult.STATUS_DEPRECATED_OK;
        assertEquals("r", new HttpResult.Handler<String>().call(ok));

        HttpResult<String> expired = new HttpResult<>();
        expired.status = HttpResult.STATUS_ERROR_AUTH;
        expired.msg = "登录已过期";
        // An auth-error status must throw, so reaching fail() means the handler passed it through.
        try {
            new HttpResult.Handler<String>().call(expired);
            fail();
        } catch (HttpException e) {
            assertEquals(1003, e.code);
            // getErrorMsg gives the server's msg for an HttpException, while any other exception
            // maps to the app's network error text.
            assertEquals("登录已过期", HttpException.getErrorMsg(e));
        }
        assertEquals(App.get().getString(R.string.msg_network_error), HttpException.getErrorMsg(new RuntimeException()));
    }

    @Test
    public void hourLabelsRunFromTheStartHourThroughTheCurrentHour() throws Exception {
        // The list is inclusive at both ends: start hour 08 and now 10:30 give 08, 09 and 10,
        // three labels.
        assertEquals(Arrays.asList("2026-12-17 08", "2026-12-17 09", "2026-12-17 10"),
                ArraryUtils.getHourArray("2026-12-17 08", at("2026-12-17 10:30")));
        // The hour count goes on past midnight: 22, 23, then 00 and 01 of the next day.
        assertEquals(Arrays.asList("2026-12-16 22", "2026-12-16 23", "2026-12-17 00", "2026-12-17 01"),
                ArraryUtils.getHourArray("2026-12-16 22", at("2026-12-17 01:05")));
        // one noon and one evening per whole day before today
        assertEquals(Arrays.asList(at("2026-12-15 12:00"), at("2026-12-16 12:00")),
                ArraryUtils.getNoonArray("2026-12-15 08", at("2026-12-17 10:00")));
        assertEquals(Arrays.asList(at("2026-12-15 18:00"), at("2026-12-16 18:00")),
                ArraryUtils.getNightArray("2026-12-15 08", at("2026-12-17 10:00")));
    }

    @Test
    public void stepDatabaseKeepsOneRowPerHourAndSumsTheDay() {
        IStepDBHelper db = StepDBHelper.factory(RuntimeEnvironment.getApplication());
        // Arguments are day, hour label, a time value and a step count; the day sum below adds
        // only the step counts, 120 + 80 = 200.
        db.insertStepData("2026-12-17", "2026-12-17 08", 1000, 120);
        db.insertStepData("2026-12-17", "2026-12-17 09", 2000, 80);
        db.insertStepData("2026-12-16", "2026-12-16 23", 500, 7);
        assertEquals(200, db.queryDayStep("2026-12-17"));
        assertEquals(80, db.queryTimeStep("2026-12-17 09"));
        // An hour with no row reads as 0 rather than failing.
        assertEquals(0, db.queryTimeStep("2026-12-17 10"));
        assertTrue(db.dataIsExist("2026-12-16 23"));

        // Of the values 1000, 2000 and 500 only the 500 row goes, and 2 rows remain, so the cut
        // keeps a row equal to 1000.
        db.deleteDatas(1000);
        assertFalse(db.dataIsExist("2026-12-16 23"));
        assertEquals(2, db.queryAllDataCount());

        // The checkpoint row must be inserted before updateLastData has a row to change.
        assertTrue("no checkpoint yet", db.isLastMissing());
        db.insertLastData(3000, 200);
        db.updateLastData(4000, 250);
        assertEquals(4000, db.getLastTime());
        assertEquals(250, db.getLastStep());
    }

    @Test
    public void sleepIsSplitIntoNoonAndNightWindows() throws Exception {
        ArrayList<Long> time = new ArrayList<>(Arrays.asList(at("2026-12-16 12:10"), at("2026-12-16 12:20"),
                at("2026-12-16 12:30"), at("2026-12-16 12:50"), at("2026-12-16 13:00"), at("2026-12-16 13:20")));
        ArrayList<Integer> codes = new ArrayList<>(Arrays.asList(0, 1, 2, 1, 0, 0));
        ArrayList<Long> heartTime = new ArrayList<>(Arrays.asList(at("2026-12-16 12:20")));
        ArrayList<Integer> heart = new ArrayList<>(Arrays.asList(70));

        JSONObject noon = new TransSleepData(at("2026-12-16 12:00"), time, codes, heartTime, heart, "57").getJsonObject();
        assertEquals("20261216122000", noon.getString("start"));
        // 40 equals the minutes from the first 1 at 12:20, which is also the reported start, to
        // the next 0 at 13:00.
        assertEquals(40, noon.getInt("data1"));
        assertEquals(30, noon.getInt("data2"));
        // cmd is copied through from the last constructor argument.
        assertEquals("57", noon.getString("cmd"));

        // the same samples lie outside the night window: no sleep, the window's own start
        JSONObject night = new TransSleepData(at("2026-12-16 18:00"), time, codes, heartTime, heart, "58").getJsonObject();
        assertEquals("20261216180000", night.getString("start"));
        assertEquals(0, night.getInt("data1"));

        // without a heart rate around the fall-asleep point there is no sleep either
        heart.set(0, 0xFF);
        // Only the one heart sample changed, so the missing sleep comes from it alone.
        assertEquals(0, new TransSleepData(at("2026-12-16 12:00"), time, codes, heartTime, heart, "57")
                .getJsonObject().getInt("data1"));
    }
}
