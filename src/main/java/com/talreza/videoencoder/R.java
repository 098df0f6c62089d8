package com.talreza.videoencoder;

public final class R {
  private R() {}

  public static final class dimen {
    public static final int text_edit_height = 0x7f050016;

    private dimen() {}
  }

  public static final class id {
    public static final int appIcon = 0x7f070026;

    public static final int approveCellular = 0x7f070027;

    public static final int buttonRow = 0x7f07002a;

    public static final int cancelButton = 0x7f07002b;

    public static final int description = 0x7f07002d;

    public static final int downloadButton = 0x7f07002f;

    public static final int downloaderDashboard = 0x7f070030;

    public static final int godot_fragment_container = 0x7f070033;

    public static final int notificationLayout = 0x7f07003b;

    public static final int pauseButton = 0x7f07003f;

    public static final int progressAsFraction = 0x7f070040;

    public static final int progressAsPercentage = 0x7f070041;

    public static final int progressAverageSpeed = 0x7f070042;

    public static final int progressBar = 0x7f070043;

    public static final int progressTimeRemaining = 0x7f070044;

    public static final int progress_bar = 0x7f070045;

    public static final int progress_bar_frame = 0x7f070046;

    public static final int progress_text = 0x7f070047;

    public static final int resumeOverCellular = 0x7f070048;

    public static final int statusText = 0x7f07004c;

    public static final int textPausedParagraph1 = 0x7f070057;

    public static final int textPausedParagraph2 = 0x7f070058;

    public static final int time_remaining = 0x7f07005a;

    public static final int title = 0x7f07005b;

    public static final int wifiSettingsButton = 0x7f070060;

    private id() {}
  }

  public static final class layout {
    public static final int downloading_expansion = 0x7f090001;

    public static final int godot_app_layout = 0x7f090002;

    public static final int status_bar_ongoing_event_progress_bar = 0x7f090009;

    private layout() {}
  }

  public static final class mipmap {
    public static final int icon = 0x7f0a0002;

    public static final int icon_background = 0x7f0a0003;

    public static final int icon_foreground = 0x7f0a0004;

    private mipmap() {}
  }

  public static final class string {
    public static final int godot_project_name_string = 0x7f0b0000;

    public static final int kilobytes_per_second = 0x7f0b0001;

    public static final int notification_download_complete = 0x7f0b0002;

    public static final int notification_download_failed = 0x7f0b0003;

    public static final int state_completed = 0x7f0b0004;

    public static final int state_connecting = 0x7f0b0005;

    public static final int state_downloading = 0x7f0b0006;

    public static final int state_failed = 0x7f0b0007;

    public static final int state_failed_cancelled = 0x7f0b0008;

    public static final int state_failed_fetching_url = 0x7f0b0009;

    public static final int state_failed_sdcard_full = 0x7f0b000a;

    public static final int state_failed_unlicensed = 0x7f0b000b;

    public static final int state_fetching_url = 0x7f0b000c;

    public static final int state_idle = 0x7f0b000d;

    public static final int state_paused_by_request = 0x7f0b000e;

    public static final int state_paused_network_setup_failure = 0x7f0b000f;

    public static final int state_paused_network_unavailable = 0x7f0b0010;

    public static final int state_paused_roaming = 0x7f0b0011;

    public static final int state_paused_sdcard_unavailable = 0x7f0b0012;

    public static final int state_paused_wifi_disabled = 0x7f0b0013;

    public static final int state_paused_wifi_unavailable = 0x7f0b0014;

    public static final int state_unknown = 0x7f0b0015;

    public static final int text_button_cancel = 0x7f0b0017;

    public static final int text_button_cancel_verify = 0x7f0b0018;

    public static final int text_button_pause = 0x7f0b0019;

    public static final int text_button_resume = 0x7f0b001a;

    public static final int text_button_resume_cellular = 0x7f0b001b;

    public static final int text_button_wifi_settings = 0x7f0b001c;

    public static final int text_paused_cellular = 0x7f0b001d;

    public static final int text_paused_cellular_2 = 0x7f0b001e;

    public static final int text_validation_complete = 0x7f0b001f;

    public static final int text_validation_failed = 0x7f0b0020;

    public static final int text_verifying_download = 0x7f0b0021;

    public static final int time_remaining = 0x7f0b0022;

    public static final int time_remaining_notification = 0x7f0b0023;

    private string() {}
  }

  public static final class style {
    public static final int ButtonBackground = 0x7f0c0000;

    public static final int NotificationText = 0x7f0c0003;

    public static final int NotificationTextShadow = 0x7f0c0004;

    public static final int NotificationTitle = 0x7f0c0005;

    private style() {}
  }
}
