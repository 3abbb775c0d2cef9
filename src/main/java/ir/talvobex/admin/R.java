package ir.talvobex.admin;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_app = 0x7f040000;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f080001;
    public static int cancel = 0x7f080009;
    public static int exit = 0x7f08000a;
    public static int exit_message = 0x7f08000b;
    public static int exit_title = 0x7f08000c;
    public static int home = 0x7f08000d;
    public static int leave_message = 0x7f08000e;
    public static int leave_title = 0x7f08000f;
    public static int load_error = 0x7f080010;
    public static int loading = 0x7f080011;
    public static int open_link = 0x7f080012;
    public static int retry = 0x7f080013;
    public static int saved = 0x7f080014;
    public static int share = 0x7f080015;
    public static int transfer_busy = 0x7f080017;
    public static int transfer_error = 0x7f080018;
    public static int unsupported_link = 0x7f080019;
    public static int upload = 0x7f08001a;
    public static int webview_required = 0x7f08001b;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f090000;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0b0000;
    public static int data_extraction_rules = 0x7f0b0001;
    public static int file_paths = 0x7f0b0002;

    private xml() {}
  }
}
