package ca.alretec.widget;

/** Resource references used at runtime. */
public final class R {
    private R() {}

    public static final class raw {
        public static int tz_places = 2131099659;
        public static int settings_defaults = 2131099656;
        public static int liturgical_data = 2131099652;
        public static int mass_data = 2131099653;
        public static int holiday_notes = 2131099651;
        public static int anglican_data = 2131099650;
        public static int anglican_1549_data = 2131099648;
        public static int anglican_1928_data = 2131099649;
        public static int tridentine_data = 2131099658;
        public static int orthodox_rules = 2131099654;
        public static int parsha_data = 2131099655;
        public static int sky_stars = 2131099657;

        private raw() {}
    }

    public static final class font {
        public static int noto_sans_samaritan = 2130837505;
        public static int noto_sans_phoenician = 2130837504;

        private font() {}
    }

    public static final class layout {
        public static int widget_cal = 2130968576;
        public static int widget_cal_tall = 2130968577;
        public static int widget_cal_two = 2130968578;

        private layout() {}
    }

    public static final class drawable {
        public static int top_none = 2130771972;
        public static int top_holy = 2130771971;
        public static int top_fast = 2130771970;
        public static int top_eve = 2130771969;
        public static int widget_bg = 2130771973;
        public static int widget_bg_clear = 2130771974;
        public static int widget_bg_glass = 2130771976;
        public static int widget_bg_hidden = 2130771978;
        public static int widget_bg_clear_hidden = 2130771975;
        public static int widget_bg_glass_hidden = 2130771977;
        public static int ic_launcher_background = 2130771968;

        private drawable() {}
    }

    public static final class id {
        public static int root = 2130903047;
        public static int top_box = 2130903049;
        public static int top = 2130903048;
        public static int top_label = 2130903050;
        public static int r1 = 2130903045;
        public static int e1 = 2130903040;
        public static int e1u = 2130903041;
        public static int r2 = 2130903046;
        public static int e2 = 2130903042;
        public static int e2u = 2130903043;
        public static int full_glyph = 2130903044;

        private id() {}
    }

    public static final class xml {
        public static int widget_info = 2131230720;
        public static int widget_info_3x2 = 2131230721;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131165184;
        public static int widget_label = 2131165199;
        public static int widget_description = 2131165198;
        public static int settings_title = 2131165188;
        public static int tutorial_url = 2131165190;
        public static int upgrade_url = 2131165192;
        public static int settings_intro = 2131165187;
        public static int donate_url = 2131165185;
        public static int feedback_email = 2131165186;
        public static int today = 2131165189;
        public static int unavailable = 2131165191;
        public static int widget_bg_clear = 2131165193;
        public static int widget_bg_dark = 2131165194;
        public static int widget_bg_glass = 2131165195;
        public static int widget_bg_note = 2131165196;
        public static int widget_bg_title = 2131165197;
        public static int widget_label_3x2 = 2131165200;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_foreground = 2131034113;
        public static int ic_launcher_monochrome = 2131034114;

        private mipmap() {}
    }
}
