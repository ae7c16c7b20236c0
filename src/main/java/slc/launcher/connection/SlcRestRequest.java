/*
 * Posts the JSON command payload to the daemon's REST endpoint without waiting for the reply. The
 * command's output and exit code arrive over the websocket opened by SocketCommunicationThread,
 * which calls run only after that socket is connected. Failures are reported later from the
 * response callback.
 */
package slc.launcher.connection;

import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedData;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

import slc.launcher.context.SlcCliContext;
import slc.launcher.context.SlcTimer;

public final class SlcRestRequest {

  private SlcRestRequest() {
  }

  public static void run(SlcCliContext context, SlcDaemonSharedData sharedFile, JSONObject slcPayload) {
    SlcTimer timer = context.timer("Sending REST request");
    URI uri = ConnectionUtils.restCmd(sharedFile);
    context.debugPrint("Sending request to " + uri);
    context.debugPrint(slcPayload.toString());
    HttpRequest request = HttpRequest.newBuilder()
        .uri(uri)
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(slcPayload.toString()))
        .build();
    // sendAsync returns at once. The callback below may run on another thread after run has
    // returned, so the timer measures only how long it takes to send the request.
    CompletableFuture<HttpResponse<String>> responseFuture = ConnectionUtils.httpclient().sendAsync(request, HttpResponse.BodyHandlers.ofString());
    context.debugPrint("Request Sent to " + uri);
    responseFuture.whenComplete((response, except) -> {
      // A transport failure is printed only in debug mode. Without it, a failed send shows up only
      // through the websocket side, which waits for a done or close message.
      if (except != null) {
        // maybe the daemon will have a gasp of last resort and send out an error message
        if (context.args().debug) {
          context.printErr("Could not communicate with SLC Daemon Server: "
            + "Connection Refused "
            + "at port " + sharedFile.portNumber()
            + ". If you still get results, this could had been a stale .running file that was not cleaned up, and this issue should not appear on the next command line run.",
              except);
        }
      } else if (response == null || response.statusCode() != 200) {
        // maybe we can slap together a useful error message for what is presumably a highly unusual scenario
        context.printErr("Could not communicate with Daemon Server at " + uri);
        if (response != null) {
          context.printErr(response.body());
        }
      }
    });

    timer.done();
  }

}
