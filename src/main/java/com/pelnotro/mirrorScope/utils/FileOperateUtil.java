/*
 * File helpers for scanned pictures. getFolderPath builds a type subfolder under a root folder in
 * the app's external files directory, falling back to internal storage. createFileName produces
 * time-stamped names that differ on every call, listFiles returns a folder's matching files in
 * name order, and deleteFile removes a single file. The only shared state is the name counter,
 * which the synchronized createFileName guards.
 */
package com.pelnotro.mirrorScope.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 扫描图片的文件操作：存放目录、文件名、列出与删除
 */
public class FileOperateUtil {

    /** 文件类型：图片 */
    public static final int TYPE_IMAGE = 1;

    // 同一毫秒内生成的文件名靠序号区分
    private static int sequence = 0;

    /**
     * 存放目录：应用的外部文件目录下 rootPath/image（图片），其他类型为 rootPath/类型号
     */
    public static String getFolderPath(Context context, int type, String rootPath) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead. The folder itself is not created here.
        if (base == null) {
            base = context.getFilesDir();
        }
        String typeFolder = type == TYPE_IMAGE ? "image" : String.valueOf(type);
        // For example, rootPath "scan" with TYPE_IMAGE gives <base>/scan/image, and type 2 gives
        // <base>/scan/2.
        return base.getAbsolutePath() + File.separator + rootPath + File.separator + typeFolder;
    }

    /**
     * 新文件名：时间加序号，每次调用都不同，如 20170301093015123_1.jpg
     */
    public static synchronized String createFileName(String extension) {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        // The counter is never reset while the process lives. Two calls in the same millisecond
        // therefore still differ in their suffix, and synchronized keeps the increment from
        // racing.
        sequence++;
        return time + "_" + sequence + extension;
    }

    /**
     * 目录下以extension结尾的文件，按文件名排序；目录不存在时为空列表
     */
    public static List<File> listFiles(String folderPath, final String extension) {
        List<File> list = new ArrayList<File>();
        File[] files = new File(folderPath).listFiles();
        if (files != null) {
            // Files are sorted by path, and since they share one folder that is name order. For
            // names from createFileName, the fixed-width timestamp prefix makes this the order of
            // creation time whenever the timestamps differ.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(extension)) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * 删除文件，返回是否删除成功
     */
    public static boolean deleteFile(String filePath, Context context) {
        File file = new File(filePath);
        // isFile is checked first, so directories and missing paths return false without any
        // delete attempt.
        return file.isFile() && file.delete();
    }
}
