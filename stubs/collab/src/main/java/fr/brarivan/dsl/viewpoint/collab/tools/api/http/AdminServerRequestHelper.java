// Stand-in for the collab tools' admin server client: an HTTP(S) GET of /COMMAND?p=PARAM&p=... with basic
// authentication. A 200 answer is an OK status holding the answer; anything else an error status.
package fr.brarivan.dsl.viewpoint.collab.tools.api.http;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("nls")
public final class AdminServerRequestHelper {

    private AdminServerRequestHelper() {
    }

    /**
     * Sends the command with its parameters to the admin server and logs the outcome.
     *
     * @return OK with the server's answer, or an error with the server's answer or the connection failure
     */
    public static IStatus sendHttpRequest(boolean https, String host, int port, String login, String password, String command, List<String> params) {
        String query = params.stream().map(param -> "p=" + URLEncoder.encode(param, StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        String target = (https ? "https" : "http") + "://" + host + ":" + port + "/" + command + "?" + query;
        IStatus status;
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(target).toURL().openConnection();
            String authorization = Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + authorization);
            int code = connection.getResponseCode();
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            status = code == HttpURLConnection.HTTP_OK ? new Status(IStatus.OK, CDOSiriusActivator.PLUGIN_ID, command + " " + params + ": " + answer)
                    : new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID, command + " " + params + ": HTTP " + code + " " + answer);
        } catch (IOException | IllegalArgumentException e) {
            status = new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID, command + " " + params + ": can not reach " + host + ":" + port + " (" + e + ")", e);
        }
        CDOSiriusActivator.getDefault().getLog().log(status);
        return status;
    }
}
