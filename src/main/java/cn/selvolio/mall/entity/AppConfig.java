/*
 * Startup configuration: an optional launch advertisement with duration, skip and display flags,
 * share content, and app update information.
 */
package cn.selvolio.mall.entity;

import com.lantavan.common.entity.Share;

import java.util.List;

public class AppConfig {

    public Advertisement advertisement;

    public Share share;
    public static class Advertisement {
        public String img_url;
        public String link;
        public int duration;
        public boolean can_skip;
        public boolean display;
    }

    public UpdateInfo update_info;

    public static class UpdateInfo {
        public String version;
        public String url;
        public List<String> logs;
        public boolean force;

        /**
         * Joins the list passed in, not the logs field, with a newline between entries and none
         * after the last; e.g. [a, b] gives "a\nb", and a null or empty list gives an empty
         * string.
         */
        public String getUpdateLog(List<String> logs) {
            String log = "";
            if (logs != null && logs.size() > 0) {
                for (int i = 0; i < logs.size(); i++) {
                    log += (i == logs.size() - 1) ? logs.get(i) : (logs.get(i) + "\n");
                }
            }
            return log;
        }
    }
}
