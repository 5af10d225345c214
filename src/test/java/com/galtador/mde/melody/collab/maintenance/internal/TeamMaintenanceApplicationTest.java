/*
 * Runs the maintenance application as a separate process through ../maintenance.sh against a
 * RepositoryServer built on two free ports before each test, and checks its exit code (0 or 255)
 * and console output. Each test may first fill the repository over its own CDO session with
 * populate, then calls run or runValid, which always pass the workspace, repository name, host and
 * port and store the output in log. The tests cover argument checks, the diagnostic report, where
 * repository credentials come from, backups, the repair of broken data and the durable locking
 * preference.
 */
package com.galtador.mde.melody.collab.maintenance.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.server.IStoreAccessor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.security.PasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.RepositoryServer;

/**
 * Runs the application as the README starts it (maintenance.sh, in Equinox under Xvfb) against the stand-in servers.
 */
class TeamMaintenanceApplicationTest {

    /**
     * JUnit gives each test a new directory; it holds the workspace "ws", the credential and
     * keyring files and the backup folder.
     */
    @TempDir
    Path dir;

    /**
     * Repository port, always passed as -port by run.
     */
    private int port;

    /**
     * The server's http port, passed as -httpPort by runValid; backups and the repair go through
     * it.
     */
    private int httpPort;

    private RepositoryServer server;

    /**
     * Output of the latest run only: each run overwrites it, so an assertion checks the run just
     * before it.
     */
    private String log;

    @BeforeEach
    void startServers() throws IOException {
        port = freePort();
        httpPort = freePort();
        // runValid logs in to http as admin/secret and to the repository as alice/pw1; bob/pw2 is
        // used for the second session in the repair test.
        server = new RepositoryServer("repo1", port, httpPort, "admin:secret", List.of("alice:pw1", "bob:pw2"));
    }

    @AfterEach
    void stopServers() {
        // The repair test also calls this and startServers itself to get a new server on new
        // ports.
        server.stop();
    }

    @Test
    void invalidArgumentsAreLoggedAndStopTheRun() throws Exception {
        // Without -httpPort the argument check fails with 255 before any diagnostic, yet the
        // workspace .root folder is still created.
        assertEquals(255, run());
        assertTrue(log.contains("!ENTRY com.galtador.mde.melody.collab.maintenance 4"), log);
        assertTrue(log.contains("Error: some arguments are not valid.\n!SUBENTRY 1 com.galtador.mde.melody.collab.maintenance 4"), log);
        assertTrue(log.contains("The argument '-httpPort' is required"), log);
        assertFalse(log.contains("Diagnostic started"), log);
        assertTrue(Files.isDirectory(dir.resolve("ws/.metadata/.plugins/org.eclipse.core.resources/.root")));

        // Both faults in one run are reported together, so the check does not stop at the first
        // bad argument.
        assertEquals(255, run("-httpPort", "x", "-httpCredentials", "missing.properties"));
        assertTrue(log.contains("The http credentials file can not be read: missing.properties"), log);
        assertTrue(log.contains("The argument '-httpPort' must be a port number"), log);
    }

    @Test
    void diagnosticReportsFindingsAndChangesNothing() throws Exception {
        // The commit time is kept so the last assertion can prove the diagnostic-only run
        // committed nothing.
        populate(true);
        long lastCommit = server.getRepository().getLastCommitTimeStamp();
        assertEquals(0, runValid());
        // Expected grouping from populate(true): view 0 has "r1.srm#u1" (valid) and "r1.srm#u2"
        // (broken), view 1 has "#u9" and "r1.srm#u3" (both broken), giving [[L..], [L.., L..]].
        assertTrue(log.matches("(?s).*Broken DRepresentationDescriptor have been found \\(list of their CDOID\\): \\[\\[L\\d+\\], \\[L\\d+, L\\d+\\]\\].*"), log);
        assertTrue(log.contains("[WARNING] A missing Object of type 'ecore::EObject' (from http://www.eclipse.org/emf/2002/Ecore)"), log);
        assertTrue(log.matches("(?s).*The feature 'references' of object typed 'ecore::EAnnotation' with URI: 'cdo://repo1/m.ecore#L\\d+'\n.*"), log);
        // "Rep one" is the only valid descriptor; its representation targets the deleted class
        // goneToo.
        assertTrue(log.contains("It is recommended to check the representation 'Rep one'"), log);
        assertTrue(log.contains("The following proxies have been detected"), log);
        // Only the relative, fragment-less "broken" URI is expected here; the platform:/resource
        // URI is reported as a proxy only.
        assertTrue(log.contains("The following invalid URIs have been detected: \n  - broken#/\n"), log);
        assertEquals(lastCommit, server.getRepository().getLastCommitTimeStamp());

        // An unknown repository name makes the connection fail and the run exit with 255.
        assertEquals(255, runValid("-repoName", "other"));
        assertTrue(log.contains("Diagnostic failed: can not connect to the repository: "), log);
    }

    @Test
    void repositoryCredentialsComeFromFileSecureStorageOrProperties() throws Exception {
        assertEquals(255, runValid("-repositoryCredentials", file("bad", "alice=wrong")));
        assertTrue(log.contains("Diagnostic failed: can not connect to the repository: "), log);
        // Same wrong file, but the system property supplies pw1 and the run succeeds.
        assertEquals(0, runValid("-repositoryCredentials", file("bad", "alice=wrong"), "-Dfr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j.password=pw1"));

        // The entry is for bob under the node named after this host, port and repository; "\\:"
        // escapes the colon in the keyring's properties syntax.
        String keyring = file("keyring", "/fr.brarivan.dsl.viewpoint.collab/tcp/127.0.0.1\\:" + port + "/repo1/bob=\\t,cHcy\n");
        // Each credentials file is unusable for its own reason; the run still exits 0 because the
        // keyring supplies bob's password, and the reason is logged.
        for (String[] fileAndError : new String[][] { { file("empty", ""), "No login/password couple defined" },
                { file("two", "alice=pw1\nbob=pw2"), "Only one login/password couple is allowed" }, { "missing", "Invalid credentials file path: missing" } }) {
            assertEquals(0, runValid("-repositoryCredentials", fileAndError[0], "-eclipse.keyring", keyring));
            assertTrue(log.contains(fileAndError[1]), log);
        }
        // This message only appears once neither the file nor the keyring gives credentials, as in
        // the next run.
        assertFalse(log.contains("No credentials found"), log);
        assertEquals(255, runValid("-repositoryCredentials", "missing"));
        assertTrue(log.contains("No credentials found"), log);
    }

    @Test
    void backupWritesAnArchiveOrBlocksTheRepair() throws Exception {
        assertEquals(0, runValid("-launchBackup", "true", "-archiveFolder", dir.resolve("backups").toString()));
        assertTrue(log.contains("Backup finished"), log);
        // One backup run leaves exactly one entry in the archive folder.
        assertEquals(1, dir.resolve("backups").toFile().list().length);
        // A newly freed port has no listener, so the backup fails and the run exits with 255.
        assertEquals(255, runValid("-launchBackup", "true", "-httpPort", String.valueOf(freePort())));
        assertTrue(log.contains("Backup failed: "), log);

        populate(true);
        // The backup fails on the wrong http password, so the repair never starts and the server
        // stays active.
        assertEquals(255, runValid("-launchBackup", "true", "-httpPassword", "wrong", "-diagnosticOnly", "false"));
        assertTrue(log.contains("Backup failed: "), log);
        assertFalse(log.contains("Maintenance command started"), log);
        assertTrue(server.getRepository().isActive());
    }

    @Test
    void staleReferencesAndProxiesAreRemoved() throws Exception {
        // No aird here, so only the stale references and proxies are to be repaired.
        populate(false);
        runValid("-diagnosticOnly", "false");
        assertTrue(log.contains("Stale references have been removed"), log);
        assertTrue(log.contains("Proxies have been removed"), log);
        // A second, diagnostic-only run shows the removals were committed.
        assertEquals(0, runValid());
        assertTrue(log.contains("No CDO stale reference detected"), log);
        assertTrue(log.contains("No other removable proxies detected."), log);
    }

    @Test
    void brokenDescriptorsAreRepairedAndTheServerStopped() throws Exception {
        populate(true);
        // Bob's open session makes him a connected user, so the repair is refused, though the exit
        // code is still 0.
        CDONet4jSession session = openSession("bob", "pw2");
        assertEquals(0, runValid("-diagnosticOnly", "false"));
        assertTrue(log.contains("The Maintenance command has been stopped because of connected users: bob"), log);
        assertFalse(log.contains("Maintenance command started"), log);
        session.close();

        stopServers();
        startServers();
        populate(true);
        assertEquals(0, runValid("-diagnosticOnly", "false"));
        // Command argument per view: view CDOID, "s", broken descriptor CDOIDs joined by ",", "s",
        // valid count; views joined by "_". Here view 0 ends in "s1" and view 1 lists two broken
        // CDOIDs and ends in "s0".
        assertTrue(log.matches("(?s).*cdo \\[repairInvalidRepresentationDescriptors, repo1, L\\d+sL\\d+s1_L\\d+sL\\d+,L\\d+s0\\]: repair of repo1.*"), log);
        assertTrue(log.contains("cdo [stopserver]: server stopping"), log);
        // The repair run ends with a stopserver command, so the repository is no longer active.
        assertFalse(server.getRepository().isActive());
    }

    @Test
    void durableLockingIsOffDuringTheRun() throws Exception {
        // Instance-scope preference file of the collab plug-in in the test workspace; it turns
        // durable locking on.
        Path preferences = dir.resolve("ws/.metadata/.plugins/org.eclipse.core.runtime/.settings/fr.brarivan.dsl.viewpoint.collab.prefs");
        Files.createDirectories(preferences.getParent());
        Files.writeString(preferences, "PREF_ENABLE_DURABLE_LOCKING=true\n");
        assertEquals(0, runValid());
        List<Object> lockAreas = new ArrayList<>();
        ((IStoreAccessor.DurableLocking2) server.getRepository().getStore()).getLockAreas("", lockAreas::add);
        assertEquals(List.of(), lockAreas);
        // The run leaves the user's preference as it was.
        assertTrue(Files.readString(preferences).contains("PREF_ENABLE_DURABLE_LOCKING=true"));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before the port is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the application with the repository arguments and these; keeps the console log in {@link #log}. */
    private int run(String... args) throws Exception {
        // The script path is relative to the test's working directory; these arguments come first
        // in every run.
        List<String> command = new ArrayList<>(List.of("../maintenance.sh", "-data", dir.resolve("ws").toString(), "-repoName", "repo1", "-hostname",
                "127.0.0.1", "-port", String.valueOf(port)));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output so log holds both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the process from blocking on a full pipe.
        log = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    /** Runs the application with valid credentials and http arguments, without backup, and these. */
    private int runValid(String... args) throws Exception {
        // Caller arguments are appended after these defaults, so an option such as -launchBackup
        // may appear twice, with the tests expecting the later value to count.
        List<String> all = new ArrayList<>(List.of("-httpPort", String.valueOf(httpPort), "-httpLogin", "admin", "-httpPassword", "secret", "-launchBackup",
                "false"));
        all.addAll(Arrays.asList(args));
        // The default credentials file is only added when the caller passed none, so tests can
        // give a bad or missing one.
        if (!all.contains("-repositoryCredentials")) {
            all.addAll(List.of("-repositoryCredentials", file("cred", "alice=pw1")));
        }
        return run(all.toArray(new String[0]));
    }

    private String file(String name, String content) throws IOException {
        // Returns the path of the written file; writing an existing name again replaces it.
        return Files.writeString(dir.resolve(name), content).toString();
    }

    /**
     * Opens a client session as the given user, both to fill the repository and to stand for a
     * connected user.
     */
    private CDONet4jSession openSession(String user, String password) {
        IManagedContainer container = ContainerUtil.createContainer();
        Net4jUtil.prepareContainer(container);
        TCPUtil.prepareContainer(container);
        CDONet4jUtil.prepareContainer(container);
        container.activate();
        CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
        configuration.setConnector(TCPUtil.getConnector(container, "127.0.0.1:" + port));
        configuration.setRepositoryName("repo1");
        configuration.setCredentialsProvider(new PasswordCredentialsProvider(new PasswordCredentials(user, password.toCharArray())));
        return configuration.openNet4jSession();
    }

    private static EObject create(String eClass, Object... features) {
        // features is read as name/value pairs; an odd length throws
        // ArrayIndexOutOfBoundsException.
        EObject eObject = ViewpointPackage.eINSTANCE.getEFactoryInstance().create((EClass) ViewpointPackage.eINSTANCE.getEClassifier(eClass));
        for (int i = 0; i < features.length; i += 2) {
            eObject.eSet(eObject.eClass().getEStructuralFeature((String) features[i]), features[i + 1]);
        }
        return eObject;
    }

    /**
     * Stores a semantic model whose annotation refers to a deleted class, an unresolvable proxy and an invalid URI, a
     * representation refers to another deleted class; with brokenDescriptors, an aird whose two views hold a valid
     * descriptor and three broken ones.
     */
    private void populate(boolean brokenDescriptors) throws Exception {
        CDONet4jSession session = openSession("alice", "pw1");
        CDOTransaction transaction = session.openTransaction();
        EPackage semantic = EcoreFactory.eINSTANCE.createEPackage();
        semantic.setName("sem");
        EClass gone = EcoreFactory.eINSTANCE.createEClass();
        EClass goneToo = EcoreFactory.eINSTANCE.createEClass();
        semantic.getEClassifiers().addAll(List.of(gone, goneToo));
        EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
        semantic.getEAnnotations().add(annotation);
        annotation.getReferences().add(gone);
        // Each external object sits in an XMI resource outside the transaction, so the annotation
        // refers to objects outside the repository.
        for (String uri : List.of("platform:/resource/p/missing.ecore", "broken")) {
            EObject external = EcoreFactory.eINSTANCE.createEObject();
            new XMIResourceImpl(URI.createURI(uri)).getContents().add(external);
            annotation.getReferences().add(external);
        }
        transaction.createResource("/m.ecore").getContents().add(semantic);
        // The only representation: uid "u1", targeting goneToo, which is deleted below.
        transaction.createResource("/r1.srm").getContents().add(create("DRepresentation", "uid", "u1", "target", goneToo));
        if (brokenDescriptors) {
            EObject analysis = create("DAnalysis");
            for (int view = 0; view < 2; view++) {
                EObject dView = create("DView");
                ((List<EObject>) analysis.eGet(analysis.eClass().getEStructuralFeature("ownedViews"))).add(dView);
                List<EObject> descriptors = (List<EObject>) dView.eGet(dView.eClass().getEStructuralFeature("ownedRepresentationDescriptors"));
                // View 0 gets "Rep one" at r1.srm#u1 (valid); view 1 gets "#u9", a uid no
                // representation has.
                descriptors.add(create("DRepresentationDescriptor", "name", view == 0 ? "Rep one" : "Lost", "repPath", view == 0 ? "r1.srm#u1" : "#u9"));
                // "r1.srm#u2" and "r1.srm#u3" name no stored representation, so both are broken.
                descriptors.add(create("DRepresentationDescriptor", "name", "Lost", "repPath", "r1.srm#u" + (view + 2)));
            }
            transaction.createResource("/m.aird").getContents().add(analysis);
        }
        transaction.commit();
        // Both classes must first be committed, then removed in a second commit, so the stored
        // references point at CDOIDs that no longer have an object.
        semantic.getEClassifiers().clear();
        transaction.commit();
        // Closing the session leaves alice connected no longer while the application runs.
        session.close();
    }
}
