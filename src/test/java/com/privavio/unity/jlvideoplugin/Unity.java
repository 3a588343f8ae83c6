package com.privavio.unity.jlvideoplugin;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads the messages that the Unity stand-in logs as "object.method text". */
final class Unity {

    /** The texts of the messages sent so far to method, oldest first. */
    static List<String> messages(String method) {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            String message = item.msg.substring(item.msg.indexOf('.') + 1);
            if (message.startsWith(method + " ")) {
                texts.add(message.substring(method.length() + 1));
            }
        }
        return texts;
    }

    /** Waits up to ten seconds for the count-th message to method and returns its text. */
    static String await(String method, int count) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            List<String> texts = messages(method);
            if (texts.size() >= count) {
                return texts.get(count - 1);
            }
            Thread.sleep(10);
        }
        fail("No " + method + " #" + count + " in " + ShadowLog.getLogsForTag("Unity"));
        return null;
    }
}
