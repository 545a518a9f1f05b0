package ca.alretec.widget;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f010000;
    public static int top_eve = 0x7f010001;
    public static int top_fast = 0x7f010002;
    public static int top_holy = 0x7f010003;
    public static int top_none = 0x7f010004;
    public static int widget_bg = 0x7f010005;
    public static int widget_bg_clear = 0x7f010006;
    public static int widget_bg_clear_hidden = 0x7f010007;
    public static int widget_bg_glass = 0x7f010008;
    public static int widget_bg_glass_hidden = 0x7f010009;
    public static int widget_bg_hidden = 0x7f01000a;

    private drawable() {}
  }

  public static final class font {
    public static int noto_sans_phoenician = 0x7f020000;
    public static int noto_sans_samaritan = 0x7f020001;

    private font() {}
  }

  public static final class id {
    public static int e1 = 0x7f030000;
    public static int e1u = 0x7f030001;
    public static int e2 = 0x7f030002;
    public static int e2u = 0x7f030003;
    public static int full_glyph = 0x7f030004;
    public static int r1 = 0x7f030005;
    public static int r2 = 0x7f030006;
    public static int root = 0x7f030007;
    public static int top = 0x7f030008;

    public static int top_box = 0x7f030009;
    public static int top_label = 0x7f03000a;

    private id() {}
  }

  public static final class layout {
    public static int widget_cal = 0x7f040000;
    public static int widget_cal_tall = 0x7f040001;
    public static int widget_cal_two = 0x7f040002;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f050000;
    public static int ic_launcher_foreground = 0x7f050001;
    public static int ic_launcher_monochrome = 0x7f050002;

    private mipmap() {}
  }

  public static final class raw {
    public static int anglican_1549_data = 0x7f060000;
    public static int anglican_1662_data = 0x7f060001;
    public static int anglican_1922_data = 0x7f060002;
    public static int anglican_1928_data = 0x7f060003;
    public static int anglican_data = 0x7f060004;
    public static int breviary_ranks = 0x7f060005;
    public static int episcopal_1979_eucharist_data = 0x7f060006;
    public static int episcopal_1979_office_data = 0x7f060007;
    public static int holiday_notes = 0x7f060008;
    public static int liturgical_data = 0x7f060009;
    public static int mass_data = 0x7f06000a;
    public static int office_1971_data = 0x7f06000b;
    public static int orthodox_rules = 0x7f06000c;
    public static int parsha_data = 0x7f06000d;
    public static int settings_defaults = 0x7f06000e;
    public static int sky_stars = 0x7f06000f;
    public static int tridentine_data = 0x7f060010;
    public static int tz_places = 0x7f060011;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f070000;
    public static int donate_url = 0x7f070001;
    public static int feedback_email = 0x7f070002;
    public static int settings_intro = 0x7f070003;
    public static int settings_title = 0x7f070004;
    public static int tutorial_url = 0x7f070006;
    public static int upgrade_url = 0x7f070008;
    public static int widget_description = 0x7f07000e;
    public static int widget_label = 0x7f07000f;
    public static int widget_label_3x2 = 0x7f070010;

    public static int today = 0x7f070005;
    public static int unavailable = 0x7f070007;
    public static int widget_bg_clear = 0x7f070009;
    public static int widget_bg_dark = 0x7f07000a;
    public static int widget_bg_glass = 0x7f07000b;
    public static int widget_bg_note = 0x7f07000c;
    public static int widget_bg_title = 0x7f07000d;

    private string() {}
  }

  public static final class xml {
    public static int widget_info = 0x7f080000;
    public static int widget_info_3x2 = 0x7f080001;

    private xml() {}
  }
}
