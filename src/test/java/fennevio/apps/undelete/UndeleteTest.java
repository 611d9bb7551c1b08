/*
 * Robolectric starts the manifest's Application before each test. The tests then check what its
 * onInit left behind: registry and InstanceFactory bindings, a loaded native library, and log
 * collectors that include a system log collector run through su.
 */
package fennevio.apps.undelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.KodeinHolder;
import app.di.core.TypeReference;
import fennevio.apps.undelete.util.AdInjectorProvider;
import fennevio.apps.undelete.util.LogCollectorKt;
import tiny.lib.ads.AdInjector;
import tiny.lib.billing.v3.IBillingConfiguration;
import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.AbiLibraryFactory;
import tiny.lib.misc.embedded.MiscBase;
import tiny.lib.natives.NativeUtils;

/** The Application that the manifest names starts, and its onInit runs to its end. */
@RunWith(RobolectricTestRunner.class)
public class UndeleteTest {
    @Test
    public void manifestApplicationCompletesOnInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Undelete.class, app.getClass());

        // the registry resolves what AppModule binds, the same instance each time
        AdInjector injector = KodeinHolder.getRegistry().resolve(new TypeReference<AdInjector>() {}.getType());
        assertSame(injector, AdInjectorProvider.INSTANCE.invoke());

        assertEquals(AbiLibraryFactory.class, InstanceFactory.resolveImpl(MiscBase.class));
        assertSame(app, InstanceFactory.get(IBillingConfiguration.class));

        // libnutils, loaded by onInit, answers
        File file = File.createTempFile("nutils", ".bin");
        assertTrue(NativeUtils.chmodFile(file.getPath(), 0640));
        // 0100640 is the regular-file type bits (octal 0100000) joined with the 0640 permissions
        // set just above.
        assertEquals(0100640, NativeUtils.statMode(file.getPath()));
        file.delete();
    }

    @Test
    public void logCollectionTakesTheRootLogsAndSkipsACollectorWithNothing() throws Exception {
        RuntimeEnvironment.getApplication();
        // A unique temp file name becomes an empty directory: the file is deleted and a directory
        // is made at the same path.
        File dir = File.createTempFile("logs", "");
        dir.delete();
        dir.mkdirs();
        File mine = new File(dir, "mine.log");
        // This collector returns null and so adds no files; the next one adds mine.log.
        LogCollectorKt.addCollector((path, writer) -> null);
        LogCollectorKt.addCollector((path, writer) -> new File[]{mine});
        StringWriter text = new StringWriter();
        BufferedWriter writer = new BufferedWriter(text);

        // SystemLogCollector, added by onInit, runs su here: its two files come with ours
        File[] files = LogCollectorKt.collect(dir, writer);
        // BufferedWriter keeps its output until it is flushed, so the check of text below depends
        // on this flush.
        writer.flush();
        // Three files: mine.log and the two slogcat logs, with nothing from the collector that
        // returned null.
        assertEquals(3, files.length);
        assertTrue(Arrays.asList(files).containsAll(Arrays.asList(
                mine, new File(dir, "slogcat.out.log"), new File(dir, "slogcat.err.log"))));
        assertTrue(text.toString().startsWith("SuVersion="));
    }
}
