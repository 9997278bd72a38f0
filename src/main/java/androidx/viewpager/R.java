package androidx.viewpager;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int alpha = 2130968632;
      public static final int font = 2130969203;
      public static final int fontProviderAuthority = 2130969205;
      public static final int fontProviderCerts = 2130969206;
      public static final int fontProviderFetchStrategy = 2130969208;
      public static final int fontProviderFetchTimeout = 2130969209;
      public static final int fontProviderPackage = 2130969210;
      public static final int fontProviderQuery = 2130969211;
      public static final int fontStyle = 2130969213;
      public static final int fontVariationSettings = 2130969214;
      public static final int fontWeight = 2130969215;
      public static final int ttcIndex = 2130970136;

      private attr() {
      }
   }

   public static final class color {
      public static final int notification_action_color_filter = 2131100636;
      public static final int notification_icon_bg_color = 2131100637;
      public static final int ripple_material_light = 2131100651;
      public static final int secondary_text_default_material_light = 2131100653;

      private color() {
      }
   }

   public static final class dimen {
      public static final int compat_button_inset_horizontal_material = 2131165280;
      public static final int compat_button_inset_vertical_material = 2131165281;
      public static final int compat_button_padding_horizontal_material = 2131165282;
      public static final int compat_button_padding_vertical_material = 2131165283;
      public static final int compat_control_corner_material = 2131165284;
      public static final int compat_notification_large_icon_max_height = 2131165285;
      public static final int compat_notification_large_icon_max_width = 2131165286;
      public static final int notification_action_icon_size = 2131166306;
      public static final int notification_action_text_size = 2131166307;
      public static final int notification_big_circle_margin = 2131166308;
      public static final int notification_content_margin_start = 2131166309;
      public static final int notification_large_icon_height = 2131166310;
      public static final int notification_large_icon_width = 2131166311;
      public static final int notification_main_column_padding_top = 2131166312;
      public static final int notification_media_narrow_margin = 2131166313;
      public static final int notification_right_icon_size = 2131166314;
      public static final int notification_right_side_padding_top = 2131166315;
      public static final int notification_small_icon_background_padding = 2131166316;
      public static final int notification_small_icon_size_as_large = 2131166317;
      public static final int notification_subtext_size = 2131166318;
      public static final int notification_top_pad = 2131166319;
      public static final int notification_top_pad_large_text = 2131166320;

      private dimen() {
      }
   }

   public static final class drawable {
      public static final int notification_action_background = 2131231343;
      public static final int notification_bg = 2131231344;
      public static final int notification_bg_low = 2131231345;
      public static final int notification_bg_low_normal = 2131231346;
      public static final int notification_bg_low_pressed = 2131231347;
      public static final int notification_bg_normal = 2131231348;
      public static final int notification_bg_normal_pressed = 2131231349;
      public static final int notification_icon_background = 2131231350;
      public static final int notification_template_icon_bg = 2131231352;
      public static final int notification_template_icon_low_bg = 2131231353;
      public static final int notification_tile_bg = 2131231354;
      public static final int notify_panel_notification_icon_bg = 2131231355;

      private drawable() {
      }
   }

   public static final class id {
      public static final int action_container = 2131296350;
      public static final int action_divider = 2131296353;
      public static final int action_image = 2131296358;
      public static final int action_text = 2131296373;
      public static final int actions = 2131296374;
      public static final int async = 2131296412;
      public static final int blocking = 2131296451;
      public static final int chronometer = 2131296512;
      public static final int forever = 2131296713;
      public static final int icon = 2131296755;
      public static final int icon_group = 2131296757;
      public static final int info = 2131296775;
      public static final int italic = 2131296787;
      public static final int line1 = 2131296820;
      public static final int line3 = 2131296821;
      public static final int normal = 2131296965;
      public static final int notification_background = 2131296969;
      public static final int notification_main_column = 2131296970;
      public static final int notification_main_column_container = 2131296971;
      public static final int right_icon = 2131297122;
      public static final int right_side = 2131297124;
      public static final int tag_transition_group = 2131297296;
      public static final int tag_unhandled_key_event_manager = 2131297297;
      public static final int tag_unhandled_key_listeners = 2131297298;
      public static final int text = 2131297312;
      public static final int text2 = 2131297313;
      public static final int time = 2131297361;
      public static final int title = 2131297365;

      private id() {
      }
   }

   public static final class integer {
      public static final int status_bar_notification_info_maxnum = 2131361868;

      private integer() {
      }
   }

   public static final class layout {
      public static final int notification_action = 2131493062;
      public static final int notification_action_tombstone = 2131493063;
      public static final int notification_template_custom_big = 2131493070;
      public static final int notification_template_icon_group = 2131493071;
      public static final int notification_template_part_chronometer = 2131493075;
      public static final int notification_template_part_time = 2131493076;

      private layout() {
      }
   }

   public static final class string {
      public static final int status_bar_notification_info_overflow = 2131953667;

      private string() {
      }
   }

   public static final class style {
      public static final int TextAppearance_Compat_Notification = 2132017797;
      public static final int TextAppearance_Compat_Notification_Info = 2132017798;
      public static final int TextAppearance_Compat_Notification_Line2 = 2132017800;
      public static final int TextAppearance_Compat_Notification_Time = 2132017803;
      public static final int TextAppearance_Compat_Notification_Title = 2132017805;
      public static final int Widget_Compat_NotificationActionContainer = 2132018335;
      public static final int Widget_Compat_NotificationActionText = 2132018336;

      private style() {
      }
   }

   public static final class styleable {
      public static final int ColorStateListItem_alpha = 3;
      public static final int ColorStateListItem_android_alpha = 1;
      public static final int ColorStateListItem_android_color = 0;
      public static final int ColorStateListItem_android_lStar = 2;
      public static final int ColorStateListItem_lStar = 4;
      public static final int FontFamilyFont_android_font = 0;
      public static final int FontFamilyFont_android_fontStyle = 2;
      public static final int FontFamilyFont_android_fontVariationSettings = 4;
      public static final int FontFamilyFont_android_fontWeight = 1;
      public static final int FontFamilyFont_android_ttcIndex = 3;
      public static final int FontFamilyFont_font = 5;
      public static final int FontFamilyFont_fontStyle = 6;
      public static final int FontFamilyFont_fontVariationSettings = 7;
      public static final int FontFamilyFont_fontWeight = 8;
      public static final int FontFamilyFont_ttcIndex = 9;
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 1;
      public static final int FontFamily_fontProviderFallbackQuery = 2;
      public static final int FontFamily_fontProviderFetchStrategy = 3;
      public static final int FontFamily_fontProviderFetchTimeout = 4;
      public static final int FontFamily_fontProviderPackage = 5;
      public static final int FontFamily_fontProviderQuery = 6;
      public static final int FontFamily_fontProviderSystemFontFamily = 7;
      public static final int GradientColorItem_android_color = 0;
      public static final int GradientColorItem_android_offset = 1;
      public static final int GradientColor_android_centerColor = 7;
      public static final int GradientColor_android_centerX = 3;
      public static final int GradientColor_android_centerY = 4;
      public static final int GradientColor_android_endColor = 1;
      public static final int GradientColor_android_endX = 10;
      public static final int GradientColor_android_endY = 11;
      public static final int GradientColor_android_gradientRadius = 5;
      public static final int GradientColor_android_startColor = 0;
      public static final int GradientColor_android_startX = 8;
      public static final int GradientColor_android_startY = 9;
      public static final int GradientColor_android_tileMode = 6;
      public static final int GradientColor_android_type = 2;
      public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968632, 2130969343};
      public static final int[] FontFamily = new int[]{2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212};
      public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969203, 2130969213, 2130969214, 2130969215, 2130970136};
      public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      public static final int[] GradientColorItem = new int[]{16843173, 16844052};

      private styleable() {
      }
   }
}
