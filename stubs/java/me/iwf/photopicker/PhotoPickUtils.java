// Stand-in for a PhotoPicker fork's PhotoPickUtils: turns the picker's result into file paths for the caller.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotoPickUtils {

    // set by PhotoPicker's builder when the picker is started
    static Context context;
    static int maxCount;

    public interface PickHandler {
        void onPickSuccess(ArrayList<String> photos);

        void onPreviewBack(ArrayList<String> photos);

        void onPickFail(String error);

        void onPickCancle();
    }

    /**
     * Acts on PhotoPicker.REQUEST_CODE only. The pictures come from a "SELECTED_PHOTOS" list of
     * paths, or from the Uri(s) of the system's picker: a file Uri gives its path, a content Uri
     * is copied into a file in the cache dir. At most the builder's count is kept.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, PickHandler pickHandler) {
        if (requestCode != PhotoPicker.REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            pickHandler.onPickCancle();
            return;
        }
        ArrayList<String> photos = new ArrayList<String>();
        if (data != null) {
            ArrayList<String> selected = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            if (selected != null) {
                photos.addAll(selected);
            } else {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        if (clip.getItemAt(i).getUri() != null) {
                            uris.add(clip.getItemAt(i).getUri());
                        }
                    }
                }
                if (uris.isEmpty() && data.getData() != null) {
                    uris.add(data.getData());
                }
                for (Uri uri : uris) {
                    String path = toPath(uri);
                    if (path != null) {
                        photos.add(path);
                    }
                }
            }
        }
        while (maxCount > 0 && photos.size() > maxCount) {
            photos.remove(photos.size() - 1);
        }
        if (photos.isEmpty()) {
            pickHandler.onPickFail("没有选到图片");
        } else {
            pickHandler.onPickSuccess(photos);
        }
    }

    private static String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme()) || context == null) {
            return null;
        }
        String ext = null;
        try {
            String type = context.getContentResolver().getType(uri);
            ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        } catch (RuntimeException e) {
            // a provider that cannot tell the type: the file is named .jpg
        }
        File dir = new File(context.getCacheDir(), "photopicker");
        dir.mkdirs();
        File file = new File(dir, "pick_" + System.nanoTime() + "." + (ext == null ? "jpg" : ext));
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }
}
