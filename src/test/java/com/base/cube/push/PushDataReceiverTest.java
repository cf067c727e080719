/*
 * Exercises push handling. A broadcast on the receive action stores the message as one line in
 * PushUtils' patch file, and a notification broadcast follows after a delay.
 * AdvConfigMerger.loadConfig merges the file's abtest lines into the values that getAbTestValue
 * reads. Most tests write the patch file directly to control its lines, then check merge order,
 * cond filters, recall, expiry and which lines stay in the file.
 */
package com.base.cube.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushDataReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one abtest push line: func_type 3, section home, key_value as given, and info with
     * the experiment id and unixtime 100.
     */
    private static String abtest(String expId, String keyValue) throws Exception {
        JSONObject data = new JSONObject().put("func_type", "3").put("section", "home").put("key_value", keyValue);
        return new JSONObject().put("action", "abtest").put("data", data)
                .put("info", new JSONObject().put("exp_id", expId).put("unixtime", 100)).toString();
    }

    @Test
    public void pushBroadcastWritesPatchAndNotifies() throws Exception {
        context.sendBroadcast(new Intent("com.base.cube.action.push.data.receive")
                .setPackage(context.getPackageName()).putExtra("data", abtest("e1", "{\"home_profile_entry\":0}")));
        // Idling runs the receiver, which writes the patch but has not yet sent the notification.
        shadowOf(Looper.getMainLooper()).idle();
        File patch = PushUtils.getPatchFile(context);
        assertTrue(new String(Files.readAllBytes(patch.toPath())).contains("\"exp_id\":\"e1\""));
        assertFalse(shadowOf((android.app.Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.base.cube.action.push.data.notification".equals(i.getAction())));

        // Moves the main looper's clock ahead five seconds so that the delayed notification is
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(shadowOf((android.app.Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.base.cube.action.push.data.notification".equals(i.getAction())));
        // The pushed value 0 wins over the default 1.
        assertEquals(Integer.valueOf(0), AdvConfigMerger.getAbTestValue(3, "home", "home_profile_entry", 1));
    }

    @Test
    public void aPushWithoutInfoIsNotSaved() throws Exception {
        File patch = PushUtils.getPatchFile(context);
        // Empties the file so any stored line would make its length non-zero.
        PushUtils.writeFile(patch, "", false);
        context.sendBroadcast(new Intent("com.base.cube.action.push.data.receive")
                .setPackage(context.getPackageName()).putExtra("data", "{\"action\":\"abtest\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // A push that has an action but no info is not written.
        assertEquals(0, patch.length());
    }

    @Test
    public void laterAbTestsMergeOverEarlierOnesAndFiltersDrop() throws Exception {
        // e3 carries a lan cond that the test device's language does not meet, so only e1 and e2
        // take part in the merge.
        JSONObject other = new JSONObject(abtest("e3", "{\"b\":5}"))
                .put("cond", new JSONObject().put("lan", new org.json.JSONArray().put("in xx_YY")));
        PushUtils.writeFile(PushUtils.getPatchFile(context), String.join("\n", Arrays.asList(
                abtest("e1", "{\"a\":1,\"b\":2}"), abtest("e2", "{\"b\":3}"), other.toString())) + "\n", false);
        AdvConfigMerger.loadConfig(context);
        // Key a comes only from e1, so it is 1. Key b is 2 in e1 and 3 in e2, and the later line
        // wins.
        assertEquals(Integer.valueOf(1), AdvConfigMerger.getAbTestValue(3, "home", "a", 0));
        assertEquals(Integer.valueOf(3), AdvConfigMerger.getAbTestValue(3, "home", "b", 0));
        // Nothing was stored under func_type 4, so the default is returned.
        assertEquals("x", AdvConfigMerger.getAbTestValue(4, "home", "a", "x"));
    }

    @Test
    public void aBlankLineLosesNoOtherLineOfThePatch() throws Exception {
        File patch = PushUtils.getPatchFile(context);
        PushUtils.writeFile(patch, String.join("\n", Arrays.asList(
                abtest("e1", "{\"a\":1}"), "", abtest("e2", "{\"b\":3}"))) + "\n", false);
        AdvConfigMerger.loadConfig(context);
        // e2 comes after the blank line and is still merged.
        assertEquals(Integer.valueOf(3), AdvConfigMerger.getAbTestValue(3, "home", "b", 0));
        String kept = new String(Files.readAllBytes(patch.toPath()));
        assertTrue(kept.contains("\"e1\"") && kept.contains("\"e2\""));
    }

    @Test
    public void recallDropsItsTargetAndExpiredLinesLeaveThePatch() throws Exception {
        String recall = new JSONObject().put("action", "recall")
                .put("info", new JSONObject().put("exp_id", "r1").put("tar_id", "e2").put("unixtime", 200)).toString();
        // e9's info is replaced with exp_endtime 1, an end time already past, so the line counts
        // as expired.
        String expired = new JSONObject(abtest("e9", "{\"c\":1}")).put("info",
                new JSONObject().put("exp_id", "e9").put("exp_endtime", 1)).toString();
        File patch = PushUtils.getPatchFile(context);
        PushUtils.writeFile(patch, String.join("\n", Arrays.asList(
                abtest("e1", "{\"b\":2}"), abtest("e2", "{\"b\":3}"), recall, expired)) + "\n", false);
        AdvConfigMerger.loadConfig(context);
        // The recall removes e2's b = 3, leaving e1's 2. e9's c never applies, so the default 0
        // comes back.
        assertEquals(Integer.valueOf(2), AdvConfigMerger.getAbTestValue(3, "home", "b", 0));
        assertEquals(Integer.valueOf(0), AdvConfigMerger.getAbTestValue(3, "home", "c", 0));
        String kept = new String(Files.readAllBytes(patch.toPath()));
        // Only e1 stays in the file: the recall line, its target and the expired line are all
        // dropped.
        assertTrue(kept.contains("\"e1\"") && !kept.contains("\"e2\"") && !kept.contains("e9") && !kept.contains("r1"));
    }

    @Test
    public void filterRules() throws Exception {
        JSONObject cond = new JSONObject().put("osversion", new org.json.JSONArray().put(">= 5.0").put("< 99"))
                .put("lan", new org.json.JSONArray().put("in en,_CN"));
        // Under the test device's settings both osversion bounds and the lan rule pass; changing
        // lan to "notin en" then makes the filter fail.
        assertTrue(PushUtils.matchesFilter(context, cond));
        cond.put("lan", new org.json.JSONArray().put("notin en"));
        assertFalse(PushUtils.matchesFilter(context, cond));
        assertTrue(PushUtils.matchStringRule("1.3", "in", Arrays.asList("1.3.5")));
        // The comparison is not a plain string comparison, under which "1.2" would sort after
        // "1.10".
        assertFalse(PushUtils.matchStringRule("1.2", ">", Arrays.asList("1.10")));
    }
}
