package com.elbenia.bloodlinegame;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131165315;
    public static int notification_icon = 2131165332;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int notification_icon = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623963;
    public static int facebook_app_id = 2131624005;
    public static int facebook_client_token = 2131624006;
    public static int fb_login_protocol_scheme = 2131624007;
    public static int server_client_id = 2131624011;

    private string() {}
  }

  public static final class xml {
    public static int gbase_file_paths = 2131820547;
    public static int network_security_config = 2131820548;

    private xml() {}
  }
}
