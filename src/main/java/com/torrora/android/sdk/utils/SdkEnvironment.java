/*
 * Fills the static int fields of the nested holder classes with resource ids looked up by name in
 * the host app's package, one resource type per class. init must run before any SDK screen reads
 * these fields, which are 0 until then. A name with no matching resource is also set to 0, since
 * getIdentifier returns 0 when nothing matches.
 */
package com.torrora.android.sdk.utils;

import android.app.Activity;

import com.torrora.android.sdk.utils.log.QGLog;

import java.lang.reflect.Field;

/**
 * SDK界面用到的资源id，init时按字段名查找
 */
public class SdkEnvironment {

    public static class ErrorKeys {
        public static int generic_error;
        public static int account_info_title;
        public static int account_label;
        public static int uid_label;
    }

    public static class Layouts {
        public static int qg_account_info;
        public static int qg_switch_account;
        public static int qg_message_dialog;
        public static int qg_wait_dialog;
    }

    public static class Ids {
        public static int title_bar;
        public static int account_view;
        public static int uid_view;
        public static int back_button;
        public static int confirm_button;
        public static int name_view;
        public static int status_view;
        public static int count_view;
        public static int progress;
        public static int status_icon;
        public static int message_view;
        public static int wait_message_view;
    }

    public static class Colors {
        public static int qg_text_highlight;
        public static int qg_text_color_og;
    }

    public static class Drawables {
        public static int qg_dialog_background;
        public static int qg_close;
    }

    public static void init(Activity activity) {
        resolve(activity, ErrorKeys.class, "string");
        resolve(activity, Layouts.class, "layout");
        resolve(activity, Ids.class, "id");
        resolve(activity, Colors.class, "color");
        resolve(activity, Drawables.class, "drawable");
    }

    private static void resolve(Activity activity, Class<?> holder, String type) {
        // getFields returns only public fields, and each field name must equal the resource name,
        // e.g. Layouts.qg_wait_dialog resolves the layout qg_wait_dialog.
        for (Field field : holder.getFields()) {
            try {
                // A null target works because every holder field is static.
                field.setInt(null, activity.getResources().getIdentifier(field.getName(), type, activity.getPackageName()));
            } catch (IllegalAccessException e) {
                QGLog.LogException(e);
            }
        }
    }
}
