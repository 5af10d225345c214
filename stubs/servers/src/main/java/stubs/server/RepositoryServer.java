// Stand-in for the repository server and its admin HTTP server, in one process on 127.0.0.1.
// The repository server is a real CDO server: one repository in an in-memory store, a TCP acceptor, users with
// passwords. The admin server is a plain stand-in: GET /COMMAND?p=PARAM&p=... with basic authentication, answering
// - the backup command (parameters "backup DIR"): an archive of the repository, written by CDO's XML exporter into
//   DIR, or into ./backups when DIR is empty;
// - "cdo repairInvalidRepresentationDescriptors REPOSITORY ARGUMENT": printed and answered OK for this repository;
// - "cdo stopserver": stops both servers;
// and refusing anything else, or a wrong login or password.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.cdo.server.CDOServerExporter;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.mem.MEMStoreUtil;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.spi.server.InternalSessionManager;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.UserManager;

public class RepositoryServer {

    private final IManagedContainer container = ContainerUtil.createContainer();

    private final InternalRepository repository;

    private final HttpServer adminServer;

    private final String httpAuthorization;

    private final CountDownLatch stopped = new CountDownLatch(1);

    /**
     * @param users
     *            the repository's users, each as login:password
     */
    public RepositoryServer(String repositoryName, int port, int httpPort, String httpCredentials, List<String> users) throws IOException {
        Net4jUtil.prepareContainer(container);
        TCPUtil.prepareContainer(container);
        CDONet4jServerUtil.prepareContainer(container);
        container.activate();
        repository = (InternalRepository) CDOServerUtil.createRepository(repositoryName, MEMStoreUtil.createMEMStore(),
                new HashMap<>(Map.of(IRepository.Props.OVERRIDE_UUID, repositoryName)));
        UserManager userManager = new UserManager();
        userManager.activate();
        for (String user : users) {
            String[] loginAndPassword = user.split(":", 2);
            userManager.addUser(loginAndPassword[0], loginAndPassword[1].toCharArray());
        }
        InternalSessionManager sessionManager = (InternalSessionManager) CDOServerUtil.createSessionManager();
        sessionManager.setUserManager(userManager);
        repository.setSessionManager(sessionManager);
        CDOServerUtil.addRepository(container, repository);
        TCPUtil.getAcceptor(container, "127.0.0.1:" + port);

        httpAuthorization = "Basic " + Base64.getEncoder().encodeToString(httpCredentials.getBytes(StandardCharsets.UTF_8));
        adminServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        adminServer.createContext("/", this::handle);
        adminServer.start();
        System.out.println("Repository '" + repositoryName + "' on 127.0.0.1:" + port + ", admin server on 127.0.0.1:" + httpPort);
    }

    public InternalRepository getRepository() {
        return repository;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring(1);
        List<String> params = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            params.add(URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8));
        }
        int code = 200;
        String answer;
        boolean stop = false;
        if (!httpAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = "wrong http login or password";
        } else if (!"cdo".equals(command) && params.size() == 2 && "backup".equals(params.get(0))) {
            try {
                answer = "backup written to " + backup(params.get(1));
            } catch (Exception e) {
                code = 500;
                answer = "backup failed: " + e;
            }
        } else if ("cdo".equals(command) && params.size() == 3 && "repairInvalidRepresentationDescriptors".equals(params.get(0))) {
            code = repository.getName().equals(params.get(1)) ? 200 : 404;
            answer = code == 200 ? "repair of " + params.get(1) + " received: " + params.get(2) : "unknown repository " + params.get(1);
        } else if ("cdo".equals(command) && params.equals(List.of("stopserver"))) {
            stop = true;
            answer = "server stopping";
        } else {
            code = 400;
            answer = "unknown command";
        }
        System.out.println("admin server: " + command + " " + params + " -> " + code + " " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        if (stop) {
            new Thread(this::stop).start();
        }
    }

    private File backup(String folder) throws Exception {
        File directory = new File(folder.isEmpty() ? "backups" : folder).getAbsoluteFile();
        directory.mkdirs();
        File archive = new File(directory, repository.getName() + "-" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry(repository.getName() + ".xml"));
            new CDOServerExporter.XML(repository).exportRepository(zip);
        }
        return archive;
    }

    /**
     * Stops the admin server and the repository server.
     */
    public void stop() {
        adminServer.stop(0);
        LifecycleUtil.deactivate(container);
        System.out.println("Servers stopped");
        stopped.countDown();
    }

    /**
     * RepositoryServer REPOSITORY CDO_PORT HTTP_PORT HTTP_LOGIN:HTTP_PASSWORD [USER:PASSWORD ...]
     */
    public static void main(String[] args) throws Exception {
        RepositoryServer server = new RepositoryServer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3],
                Arrays.asList(args).subList(4, args.length));
        server.stopped.await();
        System.exit(0);
    }
}
