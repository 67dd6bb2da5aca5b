package com.obtarix;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_notify = 2131230817;
    public static int rn_edit_text_material = 2131230853;
    public static int src_assets_paper_base = 2131230854;
    public static int src_assets_paper_fiber = 2131230855;
    public static int src_assets_paper_grain = 2131230856;
    public static int widget_bg = 2131230860;

    private drawable() {}
  }

  public static final class id {
    public static int w_balance = 2131296591;
    public static int w_footer = 2131296592;
    public static int w_hint = 2131296593;
    public static int w_title = 2131296594;
    public static int w_today = 2131296595;
    public static int widget_root = 2131296596;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361797;

    private integer() {}
  }

  public static final class layout {
    public static int widget_summary = 2131492923;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class raw {
    public static int feedback_asset = 2131623936;
    public static int feedback_error = 2131623937;
    public static int feedback_event = 2131623938;
    public static int feedback_expense = 2131623939;
    public static int feedback_income = 2131623940;
    public static int feedback_relay = 2131623941;
    public static int keep = 2131623942;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131689501;
    public static int react_native_dev_server_ip = 2131689573;
    public static int shortcut_add_long = 2131689577;
    public static int shortcut_add_short = 2131689578;
    public static int shortcut_records_long = 2131689579;
    public static int shortcut_records_short = 2131689580;
    public static int shortcut_reports_long = 2131689581;
    public static int shortcut_reports_short = 2131689582;
    public static int widget_at = 2131689596;
    public static int widget_balance_label = 2131689597;
    public static int widget_hint_empty = 2131689598;
    public static int widget_hint_none = 2131689599;
    public static int widget_open_app = 2131689600;
    public static int widget_title = 2131689601;
    public static int widget_today_label = 2131689602;
    public static int widget_today_none = 2131689603;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755015;
    public static int Theme_Ybz_Call = 2131755299;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;
    public static int shortcuts = 2131886082;
    public static int widget_info = 2131886083;

    private xml() {}
  }
}
