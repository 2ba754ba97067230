/*
 * Turns a native crash report into a stored thread-breakdown event and gathers the context around
 * it. The crash file path is held in shared static state: insertFileData reads that file and
 * splits it into fields, and printLog reads the signal number, reformats the first native frame
 * through handleNativeStack and getNativeStack, adds all Java thread stacks and CPU details,
 * inserts the event and then deletes the file. In the stack text, "&&" opens a section header and
 * "||" ends each line. setJavaSession passes session details to native code only when the native
 * library is flagged as loaded.
 */
package com.ixnodor.agent.app.mobile.events;

import android.os.Build;
import android.text.TextUtils;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LoadLibNativeCrash {
    /**
     * The native crash file name
     */
    private static String mNativeCrashFile = "";


    public static void setNativeCrashFile(String mNativeCrashFile) {
        LoadLibNativeCrash.mNativeCrashFile = mNativeCrashFile;
    }

    public static String getNativeCrashFile() {
        return mNativeCrashFile;
    }

    /**
     * LINE ends each line of the generated stack text and is also the field delimiter that
     * splitData splits on. START_PRE opens each section header.
     */
    private static String LINE = "||";
    private static String START_PRE = "&&";

    public final static String SESSION_SPLIT = "&&";

    /**
     * Joins the values with SESSION_SPLIT and passes the result to native code; for example, type
     * 1, start 5000 and id "abc" give "1&&5000&&abc". Error is caught as well as Exception, so a
     * failing native call does not reach the caller.
     */
    public static void setJavaSession(int type, long startTime, String sessionId) {
        try {
            if (MobileDispatcher.isLoadLib) {
                CLog.i("[IXNODOR]", "setJavaSession : " + type + SESSION_SPLIT + startTime + SESSION_SPLIT + sessionId);
                setNativeSession(type + SESSION_SPLIT + startTime + SESSION_SPLIT + sessionId);
            }
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "setNativeSession Exception : " + e.toString());
        } catch (Error e) {
        }
    }
    /**
     * Stores the native crash as a thread breakdown event and deletes the crash file.
     *
     * @param crashInfo The native crash description.
     * @param logEvent  unused
     */
    public static void printLog(String crashInfo, String logEvent) {
        CLog.i("[IXNODOR]", "NativeCrash str : " + crashInfo);

        // When there is no server config, or crash collection is off, nothing is recorded and the
        // crash file is left in place.
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenCrash ) {
            return;
        }

        //insert db
        MThreadBreakdown thread = new MThreadBreakdown();
        thread.crash_type = 2;
        thread.cpu_arch = getCpuArchitecture();
        thread.mem_free = EventsHolder.freeMem();

        Integer errId = null;
        String errMsg = "-";
        if(crashInfo != null) {
            // The second space-separated token is read as the signal number. For example, "signal
            // 11 ..." gives errId 11 and crash_name "SIGSEGV(11)". A number missing from mSIG
            // leaves crash_name as "-".
            String[] v = crashInfo.split(" ", 3);
            if (v != null && v.length >= 2) {
                errId = Integer.valueOf(v[1]);
                if (getmSIG().get(errId) != null) {
                    errMsg = getmSIG().get(errId) + "(" + errId + ")";
                }
            }
        }
        thread.crash_name = errMsg;

        try {
            thread.native_track = getNativeStack(handleNativeStack(crashInfo));

            String versionRelease = Build.VERSION.RELEASE;
            // On Android releases starting with 5 or 6, a SIGABRT (6) crash gets empty thread
            // details instead of a dump of all Java threads.
            if(errId != null && errId==6 && (versionRelease.startsWith("5") || versionRelease.startsWith("6"))) {
                thread.track_details = "";
            } else {
                thread.track_details = getAllThreadInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread.collect_time = IxnodorTimer.getIxnodorTimeMilli();
        thread.timestamp = IxnodorTimer.getIxnodorTimeMilli();

        // Without a session observer, setup falls back to 0, start to the current time and the id
        // to an empty string. session_end is the recording time whether or not an observer exists.
        thread.session_setup = MobileDispatcher.sessionObserver != null ? MobileDispatcher.sessionObserver.getSessionStartup() : 0;
        thread.session_start = MobileDispatcher.sessionObserver != null ? MobileDispatcher.sessionObserver.getSessionStartTime() : IxnodorTimer.getIxnodorTimeMilli();
        thread.session_end = IxnodorTimer.getIxnodorTimeMilli();
        thread.session_id = MobileDispatcher.sessionObserver != null ? MobileDispatcher.sessionObserver.getSessionId() : "";

        CLog.i("[IXNODOR]", "NDK Crash Data Info : " + thread.toString());

        // The event is stored before the session observer is reset and before the crash file is
        // deleted.
        MobileDispatcher.dbinsert(thread.toString(), "thread_breakdowns", thread, 0);
        if (MobileDispatcher.sessionObserver != null) {
            MobileDispatcher.sessionObserver.reset();
        }
        /**
         * delete the file.
         */
        deleteFileData();
    }

    /**
     * Maps signal numbers to the names used in crash_name. The static block fills it once.
     */
    private static Map<Integer, String> mSIG = new TreeMap<Integer, String>();

    static {
        mSIG.put(new Integer(4), "SIGILL");
        mSIG.put(new Integer(5), "SIGTRAP");
        mSIG.put(new Integer(6), "SIGABRT");
        mSIG.put(new Integer(8), "SIGFPE");
        mSIG.put(new Integer(7), "SIGBUS");
        mSIG.put(new Integer(11), "SIGSEGV");
        mSIG.put(new Integer(16), "SIGSTKFLT");
    }

    /**
     * Returns the shared map itself, so any change a caller makes affects crash naming.
     */
    public static Map<Integer, String> getmSIG() {
        return mSIG;
    }

    /**
     * Splits on the literal "||" into at most five parts; the fifth part keeps any further
     * delimiters. Null or empty input gives null.
     */
    private static String[] splitData(String backtrace) {
        if (!TextUtils.isEmpty(backtrace)) {
            return backtrace.split("\\|\\|", 5);
        }
        return null;
    }

    /**
     * Returns true only when the file existed and was deleted. A missing file gives false.
     */
    public static boolean deleteFileData() {
        boolean isDel = false;

        File file = new File(LoadLibNativeCrash.mNativeCrashFile);
        if (file.exists()) {
            isDel = file.delete();
        }
        return isDel;
    }

    /**
     * Lines are joined with no separator, so field boundaries come only from "||". Returns null
     * when the file is missing or empty. If reading fails, the error is printed and whatever was
     * read so far is still split.
     */
    public static String[] insertFileData() {
        StringBuffer sb = new StringBuffer();
        try {
            File file = new File(LoadLibNativeCrash.mNativeCrashFile);
            if (!file.exists() || file.length() <= 0) {
                CLog.i("[IXNODOR]", "There is not the native crash data.");
                return null;
            }
            BufferedReader br = new BufferedReader(new FileReader(file));//构造一个BufferedReader类来读取文件
            String s = null;
            while ((s = br.readLine()) != null) {//使用readLine方法，一次读一行
                sb.append(s);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return splitData(sb.toString());
    }

    /**
     * Rebuilds the text line by line under an "&&native stacktrace:||" header, trimming each line
     * and ending it with "||". Lines that are a single space, or the two characters backslash and
     * n, are dropped. Null input or any failure gives an empty string.
     */
    public static String getNativeStack(String str) {
        if (str == null) {
            return "";
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(str.getBytes(Charset.forName("utf8"))), Charset.forName("utf8")));
            StringBuffer sBuffer = new StringBuffer(START_PRE + "native stacktrace:" + LINE);
            String t;
            while (true) {
                t = reader.readLine();
                if (t == null) {
                    break;
                }
                if (t.equals(" ") || t.equals("\\n")) {
                    continue;
                }
                sBuffer.append(t.trim() + LINE);
            }
            return sBuffer.toString();
        } catch (Exception ex) {
            return "";
        } catch (Error e) {
            return "";
        }
    }

    /**
     * Rewrites the first bracketed frame as a "#00 pc" line. For example, "[at libfoo.so:0x1a2b
     * foo+12]" gives module libfoo.so, pc 0x00001a2b and method "(foo)", so the result is "#00 pc
     * 0x00001a2b libfoo.so (foo)".
     */
    public static String handleNativeStack(String str) {
        try {
            if (str == null || str.isEmpty()) {
                return str;
            }

            String frame = "";
            // Only the text between the first "[" and any next "[" is used, with every "]"
            // removed. Input with no "[" is returned unchanged.
            String[] v = str.split("\\[");
            if (v != null && v.length >= 2) {
                frame = v[1].replace("]", "");
            } else {
                return str;
            }

            if (frame.startsWith("at ")) {
                frame = frame.substring(3);
            }

            String[] t = frame.split(" ");
            String methodPc = "";
            String moduleName = "unknown";
            String methodName = "unknown";

            // If the frame has fewer than two space-separated tokens, the original input is
            // returned.
            if (t != null && t.length >= 2) {
                moduleName = t[0];
                String[] tt = moduleName.split(":");

                // The pc is taken only when the module token has exactly one colon. Otherwise the
                // whole token is the module name and the pc stays empty.
                if (tt.length == 2) {
                    moduleName = tt[0];
                    methodPc = handleAddr(tt[1]);
                }

                // The text before the first "+" becomes the method name, wrapped in parentheses.
                // If there is no "+", the token is used unchanged.
                tt = t[1].split("\\+");
                if (tt.length >= 2) {
                    methodName = tt[0];
                    if (!methodName.startsWith("("))
                        methodName = "(" + methodName;

                    methodName = methodName + ")";
                } else {
                    methodName = t[1];
                }

                return "#00 pc " + methodPc + " " + moduleName + " " + methodName;
            }
        }catch (Exception e) {
        }

        return str;
    }

    /**
     * For example, "0x1a2b" has four digits after the prefix, so the format "%04d" of 0 gives
     * "0000" and the result is "0x00001a2b". Values without "0x", or with eight or more digits,
     * are returned unchanged.
     */
    private static String handleAddr(String str) {
        try {
            if (!str.startsWith("0x")) {
                return str;
            }

            String tt = str.substring(2);
            if (tt.length() >= 8) {
                return str;
            }

            // left-pad the hex address with zeros to 8 digits
            String s = String.format("%0" + (8 - tt.length()) + "d", 0);
            return "0x" + s + tt;
        }catch (Exception e){
            return str;
        }
    }

    /**
     * Writes each Java thread as "&&name:||" followed by one "  at frame||" line per frame, all
     * under an "&&AllThreadInfo:||" header. Threads with no frames and blank frames are skipped.
     */
    public static String getAllThreadInfo() {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        if (threads == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(START_PRE + "AllThreadInfo:" + LINE);
        Iterator<Map.Entry<Thread, StackTraceElement[]>> it = threads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Thread, StackTraceElement[]> entry = it.next();
            if (entry.getValue() == null || entry.getValue().length == 0) {
                continue;
            }

            sb.append(START_PRE + entry.getKey().getName() + ":" + LINE);

            StackTraceElement[] stacks = entry.getValue();
            for (StackTraceElement s : stacks) {
                if (s.toString().trim().equals("")) {
                    continue;
                }

                sb.append("  at " + s.toString());
                sb.append(LINE);
            }
        }
        return sb.toString();
    }

    /**
     * 获取首个有堆栈的线程的堆栈信息
     *
     * @return 堆栈信息
     */
    public static String getCurThreadInfo() {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        if (threads == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<Thread, StackTraceElement[]>> it = threads.entrySet().iterator();
        boolean first = true;

        while (it.hasNext()) {
            Map.Entry<Thread, StackTraceElement[]> entry = it.next();
            sb.append(START_PRE + "java stacktrace:" + LINE);

            // After the first thread with frames is written, first becomes false and every later
            // entry skips its frames.
            if (entry.getValue() == null || entry.getValue().length == 0 || !first) {
                continue;
            }

            first = false;
            StackTraceElement[] stacks = entry.getValue();

            for (StackTraceElement s : stacks) {
                if (s.toString().trim().equals("")) {
                    continue;
                }

                sb.append("  at " + s.toString());
                sb.append(LINE);
            }
        }

        return sb.toString();
    }

    /**
     * These are implemented in native code, so they need the library loaded; setJavaSession checks
     * this through MobileDispatcher.isLoadLib.
     */
    public static native void nativeInit(String filePath);
    public static native void MakeNativeCrash();
    public static native void setNativeSession(String session);

    /**
     * Builds an ABI name from the key:value lines of /proc/cpuinfo. Lines that do not split into
     * exactly two parts on ":" are skipped.
     */
    public static String getCpuArchitecture() {
        String cpuArchity = "";
        String[] CPU = new String[3];

        try {
            InputStream is = new FileInputStream("/proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(ir);

            try {
                String nameProcessor = "Processor";

                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] pairs = line.split(":");

                    if (pairs.length != 2)
                        continue;

                    String key = pairs[0].trim();
                    String val = pairs[1].trim();

                    // The key must match "Processor" exactly. A value such as "ARMv7 Processor rev
                    // 3" marks ARM and collects the digits after "ARMv", here "7".
                    if (key.compareTo(nameProcessor) == 0) {
                        String armPrex = "ARMv";
                        int idx = val.indexOf(armPrex) + armPrex.length();
                        String temp = "";

                        while (idx < val.length()) {
                            String c = val.charAt(idx) + "";
                            if (c.matches("\\d")) {
                                temp += c;
                            } else {
                                break;
                            }
                            idx++;
                        }

                        CPU[0] = "ARM";
                        CPU[1] = temp;

                        if (val.contains("64")) {
                            CPU[2] = "64";
                        } else {
                            CPU[2] = "32";
                        }

                        continue;
                    }

                    // An Intel model name sets the vendor slot, and "cpu family" sets the version
                    // slot.
                    if (key.compareToIgnoreCase("model name") == 0) {
                        int idx = val.indexOf("Intel");

                        if (idx != -1) {
                            CPU[0] = "INTEL";
                        }
                        continue;
                    }

                    if (key.compareToIgnoreCase("cpu family") == 0) {
                        CPU[1] = val;
                    }
                }
            } finally {
                // The readers are closed in reverse of opening order; a failure here goes to the
                // outer catch.
                br.close();
                ir.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only ARM produces a name: version 7 gives armeabi-v7a and any other ARM version gives
        // armeabi. Non-ARM CPUs, or an unreadable cpuinfo, give an empty string.
        if ("ARM".equals(CPU[0]) && "7".equals(CPU[1])) {
            cpuArchity = "armeabi-v7a";
        } else if("ARM".equals(CPU[0])) {
            cpuArchity = "armeabi";
        }

        return cpuArchity;
    }
}
