/*
 * Runs one daemon command over a websocket and reports its exit code. run connects to the feedback
 * endpoint within the socket timeout, returning false so the caller can launch SLC directly. After
 * connecting, it posts the command over REST and blocks on a one-count latch. The listener fills
 * that latch from incoming text: messages tagged with this uuid are printed, a done message
 * carries the exit code, and an error or close also releases the wait. The result and the fragment
 * buffer are shared between run's thread and the listener's callbacks.
 */
package slc.launcher.connection;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedData;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import slc.launcher.context.SlcCliContext;
import slc.launcher.context.SlcTimer;
import slc.launcher.utils.CustomSlcExitCode;
import slc.launcher.utils.ISlcExitCode;
import slc.launcher.utils.SlcExitCodes;

public final class SocketCommunicationThread {

  private static final String UUID_MESSAGE = "websocket_context";
  private static final String STDOUT = "out";
  private static final String STDERR = "err";
  private static final String UUID_DONE = "done";
  private static final String RETURN_CODE = "return_code";

  private final SlcCliContext context;
  private final SlcDaemonSharedData sharedFile;
  private final String uuid;
  private final JSONObject slcPayload;
  private final SocketCommsListener commsListener;
  private ISlcExitCode result;
  /**
   * One count, so the first done message, error or close releases run; later countDown calls have
   * no effect.
   */
  private CountDownLatch completionLatch = new CountDownLatch(1);

  public SocketCommunicationThread(SlcCliContext context,
      SlcDaemonSharedData sharedFile, String uuid, JSONObject slcPayload) {
    this.context = context;
    this.sharedFile = sharedFile;
    this.uuid = uuid;
    this.slcPayload = slcPayload;
    commsListener = new SocketCommsListener();
  }

  /**
   * Stays null if the socket closes or run is interrupted before a done message arrives.
   */
  public ISlcExitCode getResult() {
    return result;
  }

  /**
   * Run the socket connection here.
   *
   * @return false if the socket connection could not be made and SLC should be launched
   *     directly instead
   */
  public boolean run() {
    WebSocket webSocket;
    URI uri = ConnectionUtils.wsFeedback(sharedFile);
    context.debugPrint("Awaiting socket connection at " + uri);
    SlcTimer timer = context.timer("Creating Socket Connection");
    CompletableFuture<WebSocket> awaitTheSocket = ConnectionUtils.httpclient()
      .newWebSocketBuilder()
      .buildAsync(uri, commsListener);
    try {
      // Waits up to socketTimeout seconds (10 by default) for the handshake.
      webSocket = awaitTheSocket.get(context.args().socketTimeout, TimeUnit.SECONDS);
    } catch (ExecutionException | TimeoutException e) {
      // A handshake that completes after the timeout is aborted, so no socket stays open.
      awaitTheSocket.thenAccept(WebSocket::abort);
      // failed to connect, send out a message
      if (context.args().debug) {
        context.printErr("Websocket connection failed: " + e.getMessage(), e);
      }
      // false tells the caller the daemon could not be reached; no REST request has been sent at
      // this point.
      return false;
    } catch (InterruptedException e) {
      // treat this as an abort
      awaitTheSocket.thenAccept(WebSocket::abort);
      if (context.args().debug) {
        context.printErr("Websocket connection thread interrupted: " + e.getMessage(), e);
      }
      return false;
    }
    // The socket is live before the command is posted, so the listener is already in place when
    // the daemon starts sending output for this uuid.
    context.debugPrint("Socket Connected at " + uri);
    timer.done();

    // early return is not allowed anymore
    // all errors must now go through the result item

    SlcRestRequest.run(this.context, this.sharedFile, this.slcPayload);
    timer = context.timer("Socket Connection Live");
    try {
      // There is no timeout here. Only a done message, an error, a close or an interrupt ends the
      // wait.
      completionLatch.await();
    } catch (InterruptedException e) {
      context.print("Connection interrupted. Exiting.");
      result = SlcExitCodes.COMMAND_INTERRUPTED;
    }
    timer.done();
    timer = context.timer("Socket Connection Shutdown");
    // Called on every path that reached this point, including after an interrupt or a remote
    // close.
    webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Command Complete");
    timer.done();
    return true;

  }

  private StringBuilder parts = new StringBuilder();
  /**
   * Handed back from onText so the WebSocket knows when the received text may be reused. Non-final
   * fragments get this pending future, and it completes once the whole message is processed.
   */
  private CompletableFuture<?> accumulatedMessage = new CompletableFuture<>();

  /**
   * Messages for other uuids are ignored. For example, with uuid abc,
   * {"websocket_context":"abc","out":"hi"} prints "hi", and {"done":"abc","return_code":3} sets
   * exit code 3 and releases run.
   */
  private void processMessage(WebSocket webSocket, StringBuilder messageStr) {
    try {
      JSONObject msg = new JSONObject(messageStr.toString());
      if (asString(msg, UUID_MESSAGE).equals(this.uuid)) {

        // check for output
        String output = asString(msg, STDOUT);
        String error = asString(msg, STDERR);
        if (TextUtils.hasContent(output)) {
          context.printExact(output);
        }
        if (TextUtils.hasContent(error)) {
          context.printExact(error);
        }

      } else if (asString(msg, UUID_DONE).equals(this.uuid)) {
        // Going through String.valueOf lets return_code be either a JSON number or a numeric
        // string. A missing key throws JSONException, which is caught below.
        int exitCode = Integer.parseInt(String.valueOf(msg.get(RETURN_CODE)));
        this.result = new CustomSlcExitCode(exitCode);
        completionLatch.countDown();
      }
    } catch (JSONException e) {
      context.printErr("Unexpected message from server: " + messageStr, e);
    }
  }

  /**
   * A missing key gives an empty string, and non-string values are converted with String.valueOf;
   * for example, the number 5 becomes "5".
   */
  private String asString(JSONObject msg, String key) {
    if (!msg.has(key)) {
      return "";
    }
    Object output = msg.get(key);
    if (output instanceof String) {
      return (String) output;
    }
    return String.valueOf(output);
  }

  private final class SocketCommsListener implements WebSocket.Listener {

    @Override
    public void onError(WebSocket webSocket, Throwable e) {
      context.printErr("Unexpected message from server", e);
      // An exit code from an earlier done message is kept; only a missing result is set to the
      // general error.
      if (result == null) {
        result = SlcExitCodes.GENERAL_ERROR;
      }
      completionLatch.countDown();
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      // Releases run without setting a result, so a close before the done message leaves getResult
      // null.
      completionLatch.countDown();
      return null;
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      // An empty frame with nothing before it holds no message, but the next one is still
      // requested. An empty last fragment ends the message held so far.
      if (data.length() == 0 && parts.length() == 0) {
        webSocket.request(1);
        return null;
      }
      // The text is copied into the buffer, and request(1) asks for the next frame. The listener's
      // default onOpen made the first request.
      parts.append(data);
      webSocket.request(1);
      if (last) {
        processMessage(webSocket, parts);
        parts = new StringBuilder();
        // Completes the future shared by this message's fragments, then swaps in a fresh one, so
        // the next message's fragments wait on a new future.
        accumulatedMessage.complete(null);
        // start listening to the new one
        CompletionStage<?> cf = accumulatedMessage;
        accumulatedMessage = new CompletableFuture<>();
        return cf;
      } else {
        return accumulatedMessage;
      }
    }
  }
}
