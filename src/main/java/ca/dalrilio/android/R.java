package ca.dalrilio.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f030000;
        public static int fond   = 0x7f030009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fond       = 0x7f050008;
        public static int ic_launcher_fond_blanc = 0x7f050009;
        public static int ic_notif               = 0x7f05000a;
        public static int ic_groupe              = 0x7f050007;
        public static int ic_visages             = 0x7f05000b;
        public static int service_bluesky        = 0x7f050019;
        public static int service_discord        = 0x7f05001a;
        public static int service_google         = 0x7f05001b;
        public static int service_instagram      = 0x7f05001c;
        public static int service_linkedin       = 0x7f05001d;
        public static int service_messenger      = 0x7f05001e;
        public static int service_reddit         = 0x7f05001f;
        public static int service_signal         = 0x7f050020;
        public static int service_telegram       = 0x7f050021;
        public static int service_whatsapp       = 0x7f050022;
        public static int service_x              = 0x7f050023;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher         = 0x7f0a0000;
        public static int ic_launcher_avant   = 0x7f0a0001;
        public static int ic_launcher_blanc   = 0x7f0a0002;
        public static int ic_launcher_prive         = 0x7f0a0003;
        public static int ic_launcher_prive_avant   = 0x7f0a0004;
    }

    public static final class raw {
        private raw() {}
        public static int ecrit         = 0x7f0b0000;
        public static int emoji         = 0x7f0b0001;
        public static int envoye_bois   = 0x7f0b0002;
        public static int envoye_bulle  = 0x7f0b0003;
        public static int envoye_verre  = 0x7f0b0004;
        public static int recu_bois     = 0x7f0b0005;
        public static int recu_bulle    = 0x7f0b0006;
        public static int recu_verre    = 0x7f0b0007;
    }

    public static final class string {
        private string() {}
        public static int annuler            = 0x7f0e0000;
        public static int sms_confirme       = 0x7f0e0001;
        public static int sms_explique       = 0x7f0e0002;
        public static int sms_refus_reglages = 0x7f0e0003;
        public static int sms_refus_texte    = 0x7f0e0004;
        public static int sms_refus_titre    = 0x7f0e0005;
        public static int sms_titre          = 0x7f0e0006;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dalrilio          = 0x7f0d000e;
        public static int Theme_Dalrilio_Partage  = 0x7f0d000f;
    }

    public static final class font {
        private font() {}
        public static int pxplus_ibm_vga_8x16 = 0x7f060000;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f0f0000;
        public static int fichiers             = 0x7f0f0001;
        public static int shortcuts    = 0x7f0f0002;
    }
}
