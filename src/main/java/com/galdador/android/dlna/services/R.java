package com.galdador.android.dlna.services;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher_media_server=0x7f020000;
        public static final int stat_media_server=0x7f020001;
    }
    public static final class raw {
        public static final int a1_jpeg_lrg=0x7f040000;
        public static final int a1_jpeg_sm=0x7f040001;
        public static final int a1_png_lrg=0x7f040002;
        public static final int a1_png_sm=0x7f040003;
        public static final int connectionmanager=0x7f040004;
        public static final int contentdirectory=0x7f040005;
        public static final int dms=0x7f040006;
        public static final int getcurrentconnectionids=0x7f040007;
        public static final int getcurrentconnectioninfo=0x7f040008;
        public static final int getprotocolinfo=0x7f040009;
        public static final int getsearchcapabilities=0x7f04000a;
        public static final int getsortcapabilities=0x7f04000b;
    }
    public static final class string {
        public static final int about=0x7f050010;
        public static final int app_name=0x7f050001;
        public static final int buildid=0x7f050000;
        public static final int dlna_notification_message=0x7f05000f;
        public static final int dlna_setting_device_name_title=0x7f05000b;
        public static final int dlna_setting_network_setting_summary=0x7f05000a;
        public static final int dlna_setting_network_setting_title=0x7f050009;
        public static final int dlna_setting_share_music_title=0x7f05000e;
        public static final int dlna_setting_share_photo_title=0x7f05000d;
        public static final int dlna_setting_share_setting_summary=0x7f050008;
        public static final int dlna_setting_share_setting_title=0x7f050007;
        public static final int dlna_setting_share_summary=0x7f050006;
        public static final int dlna_setting_share_title=0x7f050005;
        public static final int dlna_setting_share_video_title=0x7f05000c;
        public static final int dlna_setting_title=0x7f050004;
        public static final int service_destory=0x7f050003;
        public static final int service_start=0x7f050002;
        public static final int version=0x7f050011;
    }
    public static final class xml {
        public static final int dlna_setting=0x7f030000;
        public static final int share_content_setting=0x7f030001;
    }
}
