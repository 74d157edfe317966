/*
 * Checks the launcher's bridge calls end to end through the console. Each test feeds command lines
 * to run and checks the printed output for fragments with assertHas. Lines that start with BRIDGE
 * call the bridge, and the others act as the system or the user. Some tests prepare files or
 * package data first, through write, files() and the beforeBoot hook. Results show up as "success
 * …" or "error <code> …" lines, because the console's printer answers each call that way.
 */
package com.lorberix.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The launcher's jobs L1 to L16, each through MainActivity and the bridge as the app joins them. */
public class LauncherJobsTest extends Device {
    @Test
    public void engineStatusComesFromTheBoundGameProcess() {
        // Both calls go in one run, so their two answers come back in one output string.
        String out = run(BRIDGE + "engineStatus", BRIDGE + "isGameAvailable");
        // Before any start, the bound game process must report ready, ABI version 1 on both sides
        // and canStart true.
        assertHas(out, "success {\"state\":\"ready\",\"hostAbiVersion\":1,\"engineAbiVersion\":1,\"canStart\":true",
                "success true");
    }

    @Test
    public void startGameAdmitsOnceAndLaunchesTheGame() {
        // The console replaces $FILES with the external files folder. The session token and expiry
        // must reach the engine unchanged, as "start session=tok expires=99".
        String start = BRIDGE + "startGame {\"installRoot\":\"$FILES\",\"nickname\":\"Tester\",\"sessionToken\":\"tok\",\"sessionExpiresAt\":99}";
        // The launch must carry the session as an extra on the Game activity, and the engine must
        // see the start.
        assertHas(run(start), "success true", "com.lorberix.resa.Game", "extra_check=alynsampmobile1337",
                "alyn_session=tok", "engine <- start session=tok expires=99");
        // Once started, the mirrored status turns to running and stops offering a start.
        assertHas(run(BRIDGE + "engineStatus"), "\"state\":\"running\"", "\"canStart\":false");
        // The run happens once per game process: a second start is refused.
        assertHas(run(start), "success false");
        // This start comes after the game is already running, yet it gets error invalid_root and
        // not "success false". The root check therefore comes before the run-once check, and a
        // folder below $FILES is not a valid root.
        assertHas(run(BRIDGE + "startGame {\"installRoot\":\"$FILES/mods\"}"), "error invalid_root");
    }

    @Override
    protected void beforeBoot(File files) throws Exception {
        // The legacy settings file holds a string, a number and a JSON array. The engine's
        // preference store gets "w" for binds beforehand, and commit() writes it synchronously
        // before the boot.
        write(new File(files, "client_settings.json"), "{\"nick_name\":\"Legacy\",\"fps\":60,\"binds\":[1]}");
        // A JSON value the store can't hold leaves the key to the engine store's value.
        RuntimeEnvironment.getApplication().getSharedPreferences("resa_samp", 0).edit().putString("binds", "w").commit();
    }

    @Test
    public void preferencesLiveInTheGameProcessWithLegacySettingsMigrated() {
        // nick_name and fps come over from the legacy file. binds keeps the store's "w" because
        // the array could not be stored.
        assertHas(run(BRIDGE + "prefsGetAll"), "\"nick_name\":\"Legacy\"", "\"fps\":60", "\"binds\":\"w\"");
        // For an int key, 3.9 is stored as 3 and "x" is refused with false. The removal of
        // nick_name leaves only fps and binds in the final getAll.
        assertHas(run(BRIDGE + "prefsSet {\"key\":\"fps\",\"value\":3.9,\"type\":\"int\"}",
                BRIDGE + "prefsSet {\"key\":\"fps\",\"value\":\"x\",\"type\":\"int\"}",
                BRIDGE + "prefsRemove {\"key\":\"nick_name\"}", BRIDGE + "prefsGetAll"),
                "success true\n", "success false\n", "success {\"fps\":3,\"binds\":\"w\"}");
    }

    @Test
    public void installationClaimNamesThisInstallation() {
        // One signer whose key was rotated: the claim names the original key.
        SigningInfo signing = new SigningInfo();
        // The current signer is 0b, and the past certificates list the lineage oldest first, so 0a
        // is the original key.
        shadowOf(signing).setSignatures(new Signature[] {new Signature("0b")});
        shadowOf(signing).setPastSigningCertificates(new Signature[] {new Signature("0a"), new Signature("0b")});
        // This patches the package info the app reads for its own package, so the claim sees the
        // rotated lineage.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.lorberix.resamp").signingInfo = signing;
        // The certificate digest is expected as uppercase hex with no separators.
        assertHas(run(BRIDGE + "installationClaim"), "\"modsEnabled\":true", "\"versionCode\":1",
                "\"packageName\":\"com.lorberix.resamp\"",
                "\"certSha256\":\"01BA4719C80B6FE911B091A7C05124B64EEECE964E09C058EF8F9805DACA546B\"");
    }

    @Test
    public void crashFlagIsReportedAndCleared() throws Exception {
        // An empty marker file is enough. The exact output is true, then true for the clear, then
        // false because the marker is gone.
        write(new File(files(), ".crash_occurred"), "");
        assertEquals("success true\nsuccess true\nsuccess false\n",
                run(BRIDGE + "crashOccurred", BRIDGE + "clearCrashFlag", BRIDGE + "crashOccurred"));
    }

    @Test
    public void logsAreListedReadOnlyInsideTheLogFolderAndCleared() throws Exception {
        File logs = new File(files(), "logcat");
        write(new File(logs, "client.log"), "engine line\n");
        File crash = write(new File(logs, "crash_1.log"), "crash");
        write(new File(files(), "secret.txt"), "no");
        // The second read reaches through ".." to a file outside the log folder.
        String out = run(BRIDGE + "logFiles", BRIDGE + "readLog {\"path\":\"" + logs + "/client.log\"}",
                BRIDGE + "readLog {\"path\":\"" + logs + "/../secret.txt\"}", BRIDGE + "clearLogs");
        // logFiles lists client.log before crash_1.log. The escaping path reads as null rather
        // than failing, and clearLogs removes every log, including the crash file.
        assertHas(out, "client.log\",\"", "crash_1.log\"]", "success \"engine line\\n\"", "success null", "success true");
        assertFalse(crash.exists());
    }

    @Test
    public void logsAndTextAreSharedThroughTheChooser() throws Exception {
        File log = write(new File(files(), "logcat/client.log"), "shared");
        // Sharing wraps a content URI under the file provider's logs path in a chooser intent, not
        // a file path.
        assertHas(run(BRIDGE + "shareFiles {\"paths\":[\"" + log + "\"]}"), "success true",
                "CHOOSER", "STREAM=content://com.lorberix.resamp.fileprovider/logs/client.log");
        // Reading that URI back through the content resolver returns the file's text.
        assertHas(run("read content://com.lorberix.resamp.fileprovider/logs/client.log"), "read shared");
        // A file outside the log folder is not shared, and the call answers error no_files.
        assertHas(run(BRIDGE + "shareFiles {\"paths\":[\"" + files() + "/secret.txt\"]}"), "error no_files");
        // Empty text is refused with false, and "hi" reaches the chooser as its TEXT extra.
        assertHas(run(BRIDGE + "shareText {\"text\":\"hi\"}", BRIDGE + "shareText {\"text\":\"\"}"),
                "success true", "TEXT=hi", "success false");
    }

    @Test
    public void picturesAreCopiedIntoTheGallery() throws Exception {
        File shot = write(new File(files(), "SAMP/screenshots/shot.jpg"), "jpeg");
        String out = run(BRIDGE + "saveToGallery {\"path\":\"" + shot + "\"}");
        // The copy lands under Pictures/ReSA Multiplayer with is_pending=0, so it is published.
        assertHas(out, "Pictures/ReSA Multiplayer/shot.jpg", "is_pending=0", "success true");
        // The copy's path is cut from the media row's printout. It starts 6 characters after "row
        // 1 " and ends 8 characters after the start of "shot.jpg", which is the file name's
        // length.
        String copy = out.substring(out.indexOf("row 1 ") + 6, out.indexOf("shot.jpg") + 8);
        assertEquals("jpeg", new String(Files.readAllBytes(new File(copy).toPath())));
        // A missing source answers false rather than an error.
        assertHas(run(BRIDGE + "saveToGallery {\"path\":\"/no/such.png\"}"), "success false");
    }

    @Test
    public void modLoaderFolderIsPreparedFromTheAssets() {
        // Paths come back JSON-quoted, so each slash appears as \/.
        assertHas(run(BRIDGE + "prepareAlLoader", BRIDGE + "alLoaderDir", BRIDGE + "externalFilesDir",
                BRIDGE + "externalMediaDir"), "success true", "mods\\/AL Loader\"", "Android\\/media\\/com.lorberix.resamp\"");
        // Preparing copies the bundled files into lib and also creates the empty scripts folder.
        assertTrue(new File(files(), "mods/AL Loader/lib/README.txt").isFile());
        assertTrue(new File(files(), "mods/AL Loader/scripts").isDirectory());
    }

    @Test
    public void appVersionComesFromThePackage() {
        assertHas(run(BRIDGE + "appVersion"), "success {\"name\":\"1.0.0\",\"code\":1,\"package\":\"com.lorberix.resamp\"}");
    }

    @Test
    public void pickedFileIsCopiedIntoTheGameFiles() throws Exception {
        write(new File(files(), "downloads/mod.lua"), "print(1)");
        // pickFile opens an OPEN_DOCUMENT prompt, and the console answers it with the file. The
        // result names the file and its size: 8 bytes for "print(1)".
        String out = run(BRIDGE + "pickFile", "pick $FILES/downloads/mod.lua");
        assertHas(out, "OPEN_DOCUMENT", "\"name\":\"mod.lua\",\"size\":8");
        // The content URI is cut between "content:" and the name field, and its escaped slashes
        // are restored.
        String uri = out.substring(out.indexOf("content:"), out.indexOf("\",\"name")).replace("\\/", "/");
        assertHas(run(BRIDGE + "copyUriTo {\"uri\":\"" + uri + "\",\"target\":\"$FILES/mods/AL Loader/scripts/mod.lua\"}"),
                "success true");
        assertEquals("print(1)", new String(Files.readAllBytes(new File(files(), "mods/AL Loader/scripts/mod.lua").toPath())));
        // A cancelled pick answers null, not false.
        assertHas(run(BRIDGE + "pickFile", "pick none"), "success null");
    }

    @Test
    public void permissionPromptsAnswerTheirCalls() {
        // The first call answers false and raises the POST_NOTIFICATIONS prompt. After the grant,
        // the second call answers true.
        assertHas(run(BRIDGE + "ensureNotificationPermission", "permission grant", BRIDGE + "ensureNotificationPermission"),
                "success false", "POST_NOTIFICATIONS", "success true");
        // The microphone call waits for the prompt, so its answer follows the user's choice: deny
        // gives false and grant gives true.
        assertHas(run(BRIDGE + "requestMicrophonePermission", "permission deny"), "RECORD_AUDIO", "success false");
        assertHas(run(BRIDGE + "requestMicrophonePermission", "permission grant"), "success true");
    }

    @Test
    public void downloadNoticeIsShownUpdatedAndRemoved() {
        // A started notice has no progress yet, an update shows 40 of 100, and stopping removes
        // the notification.
        assertHas(run(BRIDGE + "downloadNoticeStart {\"title\":\"Maps\"}"), "notification 4711 Maps progress=indeterminate");
        assertHas(run(BRIDGE + "downloadNoticeUpdate {\"title\":\"Maps\",\"progress\":40}"), "notification 4711 Maps progress=40/100");
        assertHas(run(BRIDGE + "downloadNoticeStop"), "notification 4711 removed");
    }

    @Test
    public void foldersOfTheGameFilesOpenInTheFilesApp() {
        // The path becomes a documents-provider URI whose id is "mods:" plus the path relative to
        // the game files, percent-encoded.
        assertHas(run(BRIDGE + "openFolder {\"path\":\"$FILES/mods/AL Loader\"}"), "success true",
                "VIEW content://com.lorberix.resamp.documents/document/mods%3Amods%2FAL%20Loader");
        // A folder outside the game files is not opened.
        assertHas(run(BRIDGE + "openFolder {\"path\":\"/tmp\"}"), "success false");
    }

    @Test
    public void gameFilesAreBrowsableThroughTheDocumentsProvider() throws Exception {
        write(new File(files(), "logcat/client.log"), "line");
        String root = "content://com.lorberix.resamp.documents/";
        // The root's document id is "mods:". Children of logcat list client.log with its 4-byte
        // size, and reading it returns "line".
        assertHas(run("query " + root + "root", "query " + root + "document/mods%3Alogcat/children",
                "read " + root + "document/mods%3Alogcat%2Fclient.log"),
                "root_id=mods document_id=mods:", "document_id=mods:logcat/client.log _display_name=client.log",
                "_size=4", "read line");
        // An id that climbs out with ".." gives no cursor at all.
        assertHas(run("query " + root + "document/mods%3A..%2F.."), "query: no rows");
    }

    @Test
    public void joinLinksReachDartPulledOrPushed() {
        // A link that arrives before Dart asks is kept and handed out by the "initial" call.
        assertHas(run("link resa://join/a", "call resa/links initial"), "success \"resa:\\/\\/join\\/a\"");
        // Later join links are pushed to Dart on resa/links as "open", and the https link is
        // expected not to be among them.
        assertHas(run("link resa://join/b", "link https://example.org"), "dart <- resa/links open \"resa:\\/\\/join\\/b\"");
        // A plain http link never reaches Dart.
        assertFalse(run("link http://x").contains("dart <- resa/links"));
    }
}
