package com.adyen.checkout.util;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int font = 0x7f0300cd;

    public static final int fontProviderAuthority = 0x7f0300cf;

    public static final int fontProviderCerts = 0x7f0300d0;

    public static final int fontProviderFetchStrategy = 0x7f0300d1;

    public static final int fontProviderFetchTimeout = 0x7f0300d2;

    public static final int fontProviderPackage = 0x7f0300d3;

    public static final int fontProviderQuery = 0x7f0300d4;

    public static final int fontStyle = 0x7f0300d5;

    public static final int fontWeight = 0x7f0300d6;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 0x7f040000;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 0x7f050093;

    public static final int notification_icon_bg_color = 0x7f050094;

    public static final int ripple_material_light = 0x7f0500b1;

    public static final int secondary_text_default_material_light = 0x7f0500b4;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 0x7f060082;

    public static final int compat_button_inset_vertical_material = 0x7f060083;

    public static final int compat_button_padding_horizontal_material = 0x7f060084;

    public static final int compat_button_padding_vertical_material = 0x7f060085;

    public static final int compat_control_corner_material = 0x7f060086;

    public static final int notification_action_icon_size = 0x7f0600f1;

    public static final int notification_action_text_size = 0x7f0600f2;

    public static final int notification_big_circle_margin = 0x7f0600f3;

    public static final int notification_content_margin_start = 0x7f0600f4;

    public static final int notification_large_icon_height = 0x7f0600f5;

    public static final int notification_large_icon_width = 0x7f0600f6;

    public static final int notification_main_column_padding_top = 0x7f0600f7;

    public static final int notification_media_narrow_margin = 0x7f0600f8;

    public static final int notification_right_icon_size = 0x7f0600f9;

    public static final int notification_right_side_padding_top = 0x7f0600fa;

    public static final int notification_small_icon_background_padding = 0x7f0600fb;

    public static final int notification_small_icon_size_as_large = 0x7f0600fc;

    public static final int notification_subtext_size = 0x7f0600fd;

    public static final int notification_top_pad = 0x7f0600fe;

    public static final int notification_top_pad_large_text = 0x7f0600ff;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 0x7f07017c;

    public static final int notification_bg = 0x7f07017d;

    public static final int notification_bg_low = 0x7f07017e;

    public static final int notification_bg_low_normal = 0x7f07017f;

    public static final int notification_bg_low_pressed = 0x7f070180;

    public static final int notification_bg_normal = 0x7f070181;

    public static final int notification_bg_normal_pressed = 0x7f070182;

    public static final int notification_icon_background = 0x7f070183;

    public static final int notification_template_icon_bg = 0x7f070184;

    public static final int notification_template_icon_low_bg = 0x7f070185;

    public static final int notification_tile_bg = 0x7f070186;

    public static final int notify_panel_notification_icon_bg = 0x7f070187;
  }

  public static final class id {
    private id() {}

    public static final int action_container = 0x7f080016;

    public static final int action_divider = 0x7f080018;

    public static final int action_image = 0x7f080019;

    public static final int action_text = 0x7f08001f;

    public static final int actions = 0x7f080020;

    public static final int async = 0x7f080035;

    public static final int blocking = 0x7f080053;

    public static final int chronometer = 0x7f0800d0;

    public static final int forever = 0x7f08014e;

    public static final int icon = 0x7f08016a;

    public static final int icon_group = 0x7f08016f;

    public static final int info = 0x7f080183;

    public static final int italic = 0x7f080189;

    public static final int line1 = 0x7f0801aa;

    public static final int line3 = 0x7f0801ab;

    public static final int normal = 0x7f0801e5;

    public static final int notification_background = 0x7f0801e6;

    public static final int notification_main_column = 0x7f0801e7;

    public static final int notification_main_column_container = 0x7f0801e8;

    public static final int right_icon = 0x7f080236;

    public static final int right_side = 0x7f080237;

    public static final int text = 0x7f08028d;

    public static final int text2 = 0x7f08028e;

    public static final int time = 0x7f0802d4;

    public static final int title = 0x7f0802d5;
  }

  public static final class integer {
    private integer() {}

    public static final int status_bar_notification_info_maxnum = 0x7f09000c;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 0x7f0a00cb;

    public static final int notification_action_tombstone = 0x7f0a00cc;

    public static final int notification_template_custom_big = 0x7f0a00cd;

    public static final int notification_template_icon_group = 0x7f0a00ce;

    public static final int notification_template_part_chronometer = 0x7f0a00cf;

    public static final int notification_template_part_time = 0x7f0a00d0;
  }

  public static final class string {
    private string() {}

    public static final int status_bar_notification_info_overflow = 0x7f0e01fd;

    public static final int amount_format = 0x7f0e0022;
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 0x7f0f011d;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f0f011e;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f011f;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f0f0120;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0121;

    public static final int Widget_Compat_NotificationActionContainer = 0x7f0f019b;

    public static final int Widget_Compat_NotificationActionText = 0x7f0f019c;
  }

  public static final class styleable {
    private styleable() {}

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_font = 3;

    public static final int FontFamilyFont_fontStyle = 4;

    public static final int FontFamilyFont_fontWeight = 5;

    /**
     * Attributes that can be used with a FontFamilyFont.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #FontFamilyFont_android_font android:font}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamilyFont_android_fontStyle android:fontStyle}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamilyFont_android_fontWeight android:fontWeight}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamilyFont_font com.adyen.checkout:font}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamilyFont_fontStyle com.adyen.checkout:fontStyle}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamilyFont_fontWeight com.adyen.checkout:fontWeight}</code></td><td></td></tr>
     * </table>
     * @see #FontFamilyFont_android_font
     * @see #FontFamilyFont_android_fontStyle
     * @see #FontFamilyFont_android_fontWeight
     * @see #FontFamilyFont_font
     * @see #FontFamilyFont_fontStyle
     * @see #FontFamilyFont_fontWeight
     */
    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f0300cd, 0x7f0300d5, 0x7f0300d6 };

    /**
     * Attributes that can be used with a FontFamily.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderAuthority com.adyen.checkout:fontProviderAuthority}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderCerts com.adyen.checkout:fontProviderCerts}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy com.adyen.checkout:fontProviderFetchStrategy}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout com.adyen.checkout:fontProviderFetchTimeout}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderPackage com.adyen.checkout:fontProviderPackage}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderQuery com.adyen.checkout:fontProviderQuery}</code></td><td></td></tr>
     * </table>
     * @see #FontFamily_fontProviderAuthority
     * @see #FontFamily_fontProviderCerts
     * @see #FontFamily_fontProviderFetchStrategy
     * @see #FontFamily_fontProviderFetchTimeout
     * @see #FontFamily_fontProviderPackage
     * @see #FontFamily_fontProviderQuery
     */
    public static final int[] FontFamily = { 0x7f0300cf, 0x7f0300d0, 0x7f0300d1, 0x7f0300d2, 0x7f0300d3, 0x7f0300d4 };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;
  }
}
