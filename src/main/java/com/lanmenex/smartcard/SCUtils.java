/*
 * Loads the bundled native library and exposes smart-card calls backed by it. When the class
 * initializes, the static block copies the library resource from the classpath root into the
 * system temp directory and loads it with System.load. After that, the native methods (native
 * version, reader listing, ATR and applet selection) resolve against that library.
 */
package com.lanmenex.smartcard;

import java.io.File;

/**
 * 提供所有公开调用的接口
 *
 */
public class SCUtils {

    private int ErrorCode;

    /**
     * Java wrapper SDK version.
     */
    public static final String Version = "1,1,11,512";

    private static final String FileName = "CGSCUtilJNI";
    private static final String FileType = "dll";

    /**
     * The extracted copy of the library, which is marked for deletion when the JVM exits.
     */
    private static File temporaryDll;

    static Class scUtilsClass;

    /**
     * Call this method to install the JNI native library
     */
    private static void installJNI() {
        try {
            // figure out where resource library is.
            if (scUtilsClass == null) {
                try {
                    scUtilsClass = Class
                            .forName("com.lanmenex.smartcard.SCUtils");
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.lang.NoClassDefFoundError(e.getMessage());
                }
            }

            try (java.io.InputStream in = scUtilsClass
                    .getResource("/" + SCUtils.FileName + ".dll").openStream()) {
                String tmpDir = System.getProperty("java.io.tmpdir");
                // Deletes leftover files whose names start with the library prefix. Paths are
                // joined with a backslash, which matches Windows paths.
                String[] specialFiles = new File(tmpDir).list();
                String filename;
                for (int i = 0; i < specialFiles.length; i++) {
                    if (specialFiles[i].startsWith(SCUtils.FileName)) {
                        filename = new StringBuffer(tmpDir)
                                .append("\\").append(specialFiles[i]).toString();
                        new File(filename).delete();
                    }
                }
                // createTempFile inserts a random part between the prefix and the suffix, so each
                // run creates a new name. That is why the prefix scan above clears earlier copies.
                temporaryDll = File.createTempFile(SCUtils.FileName, '.'
                        + SCUtils.FileType);
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                        temporaryDll)) {
                    byte[] buffer = new byte[8192];
                    int b = in.read(buffer);
                    while (b != -1) {
                        // Writes only the b bytes just read, so a final partial chunk is not
                        // padded.
                        out.write(buffer, 0, b);
                        b = in.read(buffer);
                    }
                }
            }
            temporaryDll.deleteOnExit();
            System.load(temporaryDll.getPath());
        } catch (java.security.AccessControlException ae) {
            ae.printStackTrace();
        } catch (java.io.IOException ee) {
            ee.printStackTrace();
        }
    }

    public int GetErrorCode() {
        return ErrorCode;
    }

    /**
     * 返回该JAR包实际装载的DLL中暴露的GetVersion()的版本号
     * 
     * @return 返回Native Version字符串
     */
    public static native String GetNativeVersion();

    /**
     * 列出所有连接到系统的读卡器
     * 
     * @return 读写器名称列表
     */
    public native String[] ListReaders();

    public native String GetATR(String csReader);

    /**
     * 选择Applet
     * 
     * @param csReader
     *            读卡器名称
     * @param csAID
     *            AID字符串
     */
    public native int SelectApplet(String csReader, String csAID);

    static {
        // Runs once, at class initialization, before any native method can be called.
        SCUtils.installJNI();
    }
}
