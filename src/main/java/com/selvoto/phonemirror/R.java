package com.selvoto.phonemirror;

public final class R {
    private R() {}

    public static final class color {
        public static int bad = 0x7f050021;
        public static int idle = 0x7f050060;
        public static int ok = 0x7f0502f1;
        public static int warn = 0x7f050308;

        private color() {}
    }

    public static final class drawable {
        public static int bg_dot = 0x7f070079;
        public static int ic_check = 0x7f07008e;
        public static int ic_computer = 0x7f070091;
        public static int ic_download = 0x7f070092;
        public static int ic_scan = 0x7f07009b;
        public static int ic_share = 0x7f07009d;
        public static int ic_stop = 0x7f07009e;
        public static int ic_warning = 0x7f07009f;
        public static int ic_wifi = 0x7f0700a0;

        private drawable() {}
    }

    public static final class id {
        public static int aboutList = 0x7f08000e;
        public static int action = 0x7f080031;
        public static int appDev = 0x7f08004c;
        public static int appName = 0x7f08004d;
        public static int appVer = 0x7f08004e;
        public static int btnAbout = 0x7f08005d;
        public static int btnOpenSite = 0x7f08005e;
        public static int btnScan = 0x7f08005f;
        public static int btnShareLink = 0x7f080060;
        public static int btnStop = 0x7f080061;
        public static int chkAudio = 0x7f08006d;
        public static int chkControl = 0x7f08006e;
        public static int copyright = 0x7f08007d;
        public static int dot = 0x7f080096;
        public static int icon = 0x7f0800cb;
        public static int k = 0x7f0800d9;
        public static int oss = 0x7f08013d;
        public static int privacy = 0x7f08014f;
        public static int save = 0x7f08015d;
        public static int share = 0x7f080175;
        public static int statusMsg = 0x7f080192;
        public static int statusTitle = 0x7f080193;
        public static int sub = 0x7f080196;
        public static int sysList = 0x7f080199;
        public static int title = 0x7f0801b9;
        public static int toolbar = 0x7f0801bd;
        public static int v = 0x7f0801d1;
        public static int version = 0x7f0801d2;

        private id() {}
    }

    public static final class layout {
        public static int activity_about = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int item_check = 0x7f0b0030;
        public static int item_installer = 0x7f0b0031;
        public static int item_kv = 0x7f0b0032;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int a11y_desc = 0x7f100000;
        public static int app_name = 0x7f10001d;
        public static int contact_email = 0x7f100031;
        public static int developer = 0x7f100033;
        public static int developer_name = 0x7f100034;
        public static int website = 0x7f1000b6;

        private string() {}
    }

    public static final class style {
        public static int Theme_PhoneMirror = 0x7f110274;

        private style() {}
    }

    public static final class xml {
        public static int a11y_config = 0x7f130000;
        public static int file_paths = 0x7f130001;

        private xml() {}
    }
}
