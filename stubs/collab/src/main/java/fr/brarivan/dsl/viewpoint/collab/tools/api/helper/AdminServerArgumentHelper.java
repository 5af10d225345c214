// Stand-in for the collab tools' helper for the admin server arguments: -httpHost, -httpsConnection, -httpLogin,
// -httpPassword, -httpCredentials FILE (one login=password entry) and -httpPort.
package fr.brarivan.dsl.viewpoint.collab.tools.api.helper;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("nls")
public class AdminServerArgumentHelper {

    private String httpHost;

    private boolean httpsConnection;

    private String httpLogin;

    private String httpPassword;

    private String httpCredentials;

    private int httpPort;

    private final List<String> errors = new ArrayList<>();

    public void parseArgumentAtIndex(String value, String argument) {
        switch (argument) {
        case "-httpHost":
            httpHost = value;
            break;
        case "-httpsConnection":
            httpsConnection = Boolean.parseBoolean(value);
            break;
        case "-httpLogin":
            httpLogin = value;
            break;
        case "-httpPassword":
            httpPassword = value;
            break;
        case "-httpCredentials":
            httpCredentials = value;
            break;
        case "-httpPort":
            try {
                httpPort = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                httpPort = -1;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reads the login and password of the -httpCredentials file, when one is given.
     */
    public void postParseArgs() {
        if (httpCredentials == null) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream stream = new FileInputStream(httpCredentials)) {
            properties.load(stream);
        } catch (IOException e) {
            errors.add("The http credentials file can not be read: " + e.getMessage());
            return;
        }
        if (properties.size() != 1) {
            errors.add("The http credentials file must hold exactly one login=password entry: " + httpCredentials);
        } else {
            httpLogin = properties.stringPropertyNames().iterator().next();
            httpPassword = properties.getProperty(httpLogin);
        }
    }

    /**
     * @param hostRequired
     *            whether '-httpHost' must be given
     * @return a status whose children are the reasons why the http arguments are not valid
     */
    public IStatus validateArguments(boolean hostRequired) {
        MultiStatus status = new MultiStatus(CDOSiriusActivator.PLUGIN_ID, 0, "Http arguments", null);
        errors.forEach(error -> status.add(error(error)));
        if (hostRequired && (httpHost == null || httpHost.isEmpty())) {
            status.add(error("The argument '-httpHost' is required"));
        }
        if (httpPort < 1 || httpPort > 65535) {
            status.add(error("The argument '-httpPort' must be a port number between 1 and 65535"));
        }
        if (httpLogin == null || httpLogin.isEmpty()) {
            status.add(error("The http login is required: give '-httpLogin' or '-httpCredentials'"));
        }
        if (httpPassword == null) {
            status.add(error("The http password is required: give '-httpPassword' or '-httpCredentials'"));
        }
        return status;
    }

    private static IStatus error(String message) {
        return new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID, message);
    }

    public boolean isHttpsConnection() {
        return httpsConnection;
    }

    public String getHttpLogin() {
        return httpLogin;
    }

    public String getHttpPassword() {
        return httpPassword;
    }

    public int getHttpPort() {
        return httpPort;
    }
}
