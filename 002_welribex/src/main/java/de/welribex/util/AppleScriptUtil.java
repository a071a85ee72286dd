/*
 * Runs an AppleScript snippet through osascript in a child process and blocks until it exits; the
 * snippet is wrapped in a run handler so that any extra arguments reach the script as argv.
 */
package de.welribex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppleScriptUtil {
    private AppleScriptUtil(){}

    public static void executeAppleScript(String script, String... arguments) throws InterruptedException, IOException {
        List<String> scriptAndArgs = new ArrayList<>();
        scriptAndArgs.add("env");
        // Because the value is set through env, LANG applies only to the osascript child, which
        // then runs the script and its arguments under a UTF-8 locale.
        scriptAndArgs.add("LANG=UTF-8");
        scriptAndArgs.add("osascript");
        scriptAndArgs.add("-e");
        scriptAndArgs.add("on run(argv)\n" + script + "\nend");
        scriptAndArgs.addAll(Arrays.asList(arguments));

        Runtime.getRuntime().exec(scriptAndArgs.toArray(new String[0])).waitFor();
    }
}
