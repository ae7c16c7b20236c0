package slc.launcher.connection;

import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedData;

import java.net.URI;
import java.net.http.HttpClient;

public final class ConnectionUtils {

  private ConnectionUtils() {
  }

  private static final String WS_LOCALHOST = "ws://localhost:";
  private static final String HTTP_LOCALHOST = "http://localhost:";
  private static final String CLI_WS_URI = "/ws/uccli/feedback";
  private static final String CLI_CMDLINE_URI = "/rest/uccli/action/commandline";
  /**
   * Built once when the class loads; the REST request and the websocket builder share this client.
   */
  private static final HttpClient client = loadHttpClient();

  public static HttpClient httpclient() {
    return client;
  }

  private static HttpClient loadHttpClient() {
    HttpClient.Builder builder = HttpClient.newBuilder();
    return builder.build();
  }

  public static URI wsFeedback(SlcDaemonSharedData sharedFile) {
    return doCreateUrl(sharedFile, WS_LOCALHOST, CLI_WS_URI);
  }

  public static URI restCmd(SlcDaemonSharedData sharedFile) {
    return doCreateUrl(sharedFile, HTTP_LOCALHOST, CLI_CMDLINE_URI);
  }

  private static URI doCreateUrl(SlcDaemonSharedData sharedFile, String host,
      String target) {
    return URI.create(host + sharedFile.portNumber() + target);
  }
}
