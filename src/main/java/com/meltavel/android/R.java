package com.meltavel.android;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {
        }

        public static int btnPlay = 2131230813;
        public static int btnImportZip = 2131230812;
        public static int btnImportSave = 2131230811;
        public static int btnExportSave = 2131230810;
        public static int tvProgress = 2131231184;
        public static int tvStatus = 2131231185;
        public static int tvWarning = 2131231186;
        public static int progressBar = 2131231056;
        public static int overlay = 2131231055;
    }

    public static final class string {
        private string() {
        }

        public static int subtitle = 2131689669;
        public static int status_not_installed = 2131689668;
        public static int btn_play = 2131689511;
        public static int btn_import_zip = 2131689510;
        public static int btn_import_save = 2131689509;
        public static int btn_export_save = 2131689508;
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_MeltaVel_Fullscreen = 2131755564;
        public static int Theme_MeltaVel = 2131755563;
    }
}
